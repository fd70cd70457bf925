// Stand-in web content: placement part of the study app.
