// STAND-IN: empty liblsl. The app loads this library by name only and calls nothing in it; see README.
