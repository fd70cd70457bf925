// Stand-in web content: document part of the study app.
