// Search in the chapter: every place the keyword occurs, with its position and some text around it.
function searchByKeyword(chapterIndex, keyword) {
	var results = [], walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false), node;
	while (keyword && (node = walker.nextNode())) {
		for (var i = node.data.indexOf(keyword); i >= 0; i = node.data.indexOf(keyword, i + keyword.length)) {
			var r = document.createRange();
			r.setStart(node, i);
			r.setEnd(node, i + keyword.length);
			var rect = r.getBoundingClientRect();
			results.push({x: Math.round(rect.left + window.scrollX), y: Math.round(rect.top + window.scrollY), snippet: node.data.substr(Math.max(0, i - 10), keyword.length + 20)});
		}
	}
	Android.reportSearchResult(chapterIndex, JSON.stringify(results));
}
