// Reader adapter for SDK 18 and earlier: no columns and no density scaling, so the page only
// scrolls down and a page is the viewport's height.
udn.numPage = function (mode) {
	return Math.max(1, Math.ceil(document.documentElement.scrollHeight / HEIGHT_VIEWPORT));
};
