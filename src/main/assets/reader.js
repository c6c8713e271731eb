// The app's own start of the page: anchors need every element of the chapter to have an id.
udn.assignIds();
