// Reader adapter for SDK 19 and later: with columns (horizontal) or scrolling (vertical), one page
// is one viewport of the WebView.
udn.numPage = function (mode) {
	var size = mode == 'horizontal' ? document.documentElement.scrollWidth : document.documentElement.scrollHeight;
	return Math.max(1, Math.ceil(size / (mode == 'horizontal' ? WIDTH_VIEWPORT : HEIGHT_VIEWPORT)));
};
