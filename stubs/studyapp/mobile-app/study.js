// Stand-in web content: study part of the study app.
