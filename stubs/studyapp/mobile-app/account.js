// Stand-in web content: account part of the study app.
