// Basic functions of the reader page. Positions are CSS px, document-absolute (scroll included);
// an anchor is an element id with character offsets into that element's text. "Android" is the
// app's JsBridge. Runs before jQuery and Rangy load, so neither is used at top level.
var udn = {
	MARKS: {udnUnderline: 1, udnHighlight: 1},

	// Every element of the chapter gets a stable id in document order, so that anchors can name it.
	assignIds: function () {
		var all = document.body.getElementsByTagName('*');
		for (var i = 0; i < all.length; i++) if (!all[i].id) all[i].id = 'udn' + i;
	},

	// The nearest element with an id that holds the node (marks have none).
	owner: function (node) {
		while (node && (node.nodeType != 1 || !node.id)) node = node.parentNode;
		return node == document.body ? null : node;
	},

	element: function (id, elementIndex) {
		return document.getElementById(id) || document.body.getElementsByTagName('*')[elementIndex] || null;
	},

	// Characters of the element's text before (node, offset).
	offset: function (element, node, offset) {
		var r = document.createRange();
		r.setStart(element, 0);
		r.setEnd(node, offset);
		return r.toString().length;
	},

	// The text node and the offset in it at a character offset of the element.
	point: function (element, charOffset) {
		var walker = document.createTreeWalker(element, NodeFilter.SHOW_TEXT, null, false), node, last = null;
		while ((node = walker.nextNode())) {
			if (charOffset <= node.length) return {node: node, offset: charOffset};
			charOffset -= node.length;
			last = node;
		}
		return last ? {node: last, offset: last.length} : {node: element, offset: 0};
	},

	range: function (element, start, end) {
		var a = udn.point(element, start), b = udn.point(element, end), r = document.createRange();
		r.setStart(a.node, a.offset);
		r.setEnd(b.node, b.offset);
		return r;
	},

	// The document position of a character of an element, or null when there is no such element.
	position: function (id, elementIndex, charOffset) {
		var element = udn.element(id, elementIndex);
		if (!element) return null;
		var r = udn.range(element, charOffset, charOffset), rects = r.getClientRects();
		var rect = rects.length ? rects[0] : element.getBoundingClientRect();
		return {x: Math.round(rect.left + window.scrollX), y: Math.round(rect.top + window.scrollY)};
	},

	snippet: function (element, start, length) {
		return (element.textContent || '').substr(start, length || 40);
	},

	// The first character shown at the top of the current page.
	pageAnchor: function () {
		for (var y = 2; y < window.innerHeight; y += 8) {
			for (var x = 2; x < window.innerWidth; x += 8) {
				var r = document.caretRangeFromPoint(x, y), element = r && udn.owner(r.startContainer);
				if (element && r.startContainer.nodeType == 3) {
					var start = udn.offset(element, r.startContainer, r.startOffset);
					return {id: element.id, offset: start, snippet: udn.snippet(element, start)};
				}
			}
		}
		var first = document.body.getElementsByTagName('*')[0];
		return {id: first ? first.id : '', offset: 0, snippet: first ? udn.snippet(first, 0) : ''};
	},

	// The current selection as an anchor, kept within the element where it starts.
	selectionAnchor: function () {
		var selection = window.getSelection();
		if (!selection.rangeCount) return null;
		var r = selection.getRangeAt(0), element = udn.owner(r.startContainer);
		if (!element) return null;
		var start = udn.offset(element, r.startContainer, r.startOffset);
		var end = element.contains(r.endContainer) ? udn.offset(element, r.endContainer, r.endOffset) : element.textContent.length;
		return {id: element.id, start: start, end: end, snippet: udn.snippet(element, start, end - start)};
	},

	// Wraps the anchor's text in spans of a mark class.
	mark: function (anchor, cls) {
		var element = udn.element(anchor.id, -1);
		if (!element || anchor.end <= anchor.start) return;
		var r = udn.range(element, anchor.start, anchor.end), texts = [], walker = document.createTreeWalker(element, NodeFilter.SHOW_TEXT, null, false), node;
		while ((node = walker.nextNode())) if (r.intersectsNode(node)) texts.push(node);
		for (var i = 0; i < texts.length; i++) {
			node = texts[i];
			if (node == r.endContainer && r.endOffset < node.length) node.splitText(r.endOffset);
			if (node == r.startContainer && r.startOffset > 0) node = node.splitText(r.startOffset);
			var span = document.createElement('span');
			span.className = cls;
			span.setAttribute('data-anchor', anchor.id + ':' + anchor.start + ':' + anchor.end);
			node.parentNode.insertBefore(span, node);
			span.appendChild(node);
		}
	},

	// The mark span at a point of the viewport, or null.
	markAt: function (x, y) {
		for (var e = document.elementFromPoint(x, y); e && e != document.body; e = e.parentNode) {
			if (udn.MARKS[e.className]) return e;
		}
		return null;
	},

	// Removes every span of the mark that the span belongs to; returns its anchor.
	unmark: function (span) {
		var key = span.getAttribute('data-anchor'), spans = document.querySelectorAll('span[data-anchor="' + key + '"]');
		for (var i = 0; i < spans.length; i++) {
			var parent = spans[i].parentNode;
			while (spans[i].firstChild) parent.insertBefore(spans[i].firstChild, spans[i]);
			parent.removeChild(spans[i]);
			parent.normalize();
		}
		var parts = key.split(':');
		return {id: parts[0], start: parseInt(parts[1], 10), end: parseInt(parts[2], 10)};
	},

	// Java's String.hashCode, so that the app and the page name note groups alike.
	hash: function (text) {
		var h = 0;
		for (var i = 0; i < text.length; i++) h = (h * 31 + text.charCodeAt(i)) | 0;
		return h;
	}
};

function countNumPage(chapterIndex, mode) {
	Android.collectNumPage(chapterIndex, udn.numPage(mode));
}

function transitNumPageSynchronizedly(chapterIndex, mode) {
	Android.receiveNumPageSynchronizedly(udn.numPage(mode));
}

// Columns: the document becomes a whole number of pages wide.
function fixDocumentRightSpacing(chapterIndex) {
	document.documentElement.style.width = udn.numPage('horizontal') * WIDTH_VIEWPORT + 'px';
}

function transitPageAnchor() {
	var a = udn.pageAnchor();
	Android.receivePageAnchor(a.id, a.offset, a.snippet);
}

function transitPageAnchorSynchronizedly() {
	var a = udn.pageAnchor();
	Android.receivePageAnchorSynchronizedly(a.id, a.offset, a.snippet);
}

function transitAnchorPosition(id, elementIndex, start, end) {
	var p = udn.position(id, elementIndex, start);
	if (p) Android.receiveAnchorPosition(p.x, p.y);
}

function transitAnchorPositionSynchronizedly(id, elementIndex, start, end) {
	var p = udn.position(id, elementIndex, start) || {x: -1, y: -1};
	Android.receiveAnchorPositionSynchronizedly(p.x, p.y);
}

// Without an id: bookmarks the current page. With one: places a saved bookmark of this chapter.
function transitBookmark(chapterIndex, id, startCharOffset) {
	if (id === undefined) {
		var a = udn.pageAnchor(), p = udn.position(a.id, -1, a.offset);
		Android.receiveBookmark(chapterIndex, a.id, a.offset, p.x, p.y);
	} else {
		var q = udn.position(id, -1, startCharOffset);
		if (q) Android.cacheBookmark(chapterIndex, id, startCharOffset, q.x, q.y);
	}
}

// Without arguments: marks the selection and reports it. With an anchor: draws a saved mark.
function udnMarkSelection(cls, id, start, end, report) {
	if (id === undefined) {
		var a = udn.selectionAnchor();
		if (!a) return;
		udn.mark(a, cls);
		window.getSelection().removeAllRanges();
		report(a.id, a.start, a.end, a.snippet);
	} else {
		udn.mark({id: id, start: start, end: end}, cls);
	}
}

function transitSelectionAsUnderlined(id, start, end) {
	udnMarkSelection('udnUnderline', id, start, end, function (i, s, e, t) { Android.receiveSelectionAsUnderlined(i, s, e, t); });
}

function transitSelectionAsHighlighted(id, start, end) {
	udnMarkSelection('udnHighlight', id, start, end, function (i, s, e, t) { Android.receiveSelectionAsHighlighted(i, s, e, t); });
}

// The mark under a point of the viewport is removed.
function transitSelectionAsNone(x, y) {
	var span = udn.markAt(x, y);
	if (!span) return;
	var a = udn.unmark(span);
	Android.receiveSelectionAsNone(a.id, a.start, a.end);
}

// Without an anchor: hands the selection to the app, which saves it with the note's text.
// With one: reports a saved note of this chapter with its position.
function transitSelectionAsNote(chapterIndex, id, start, end, snippet, content) {
	if (id === undefined) {
		var a = udn.selectionAnchor();
		if (!a) return;
		var p = udn.position(a.id, -1, a.start);
		window.getSelection().removeAllRanges();
		Android.receiveSelectionAsNote(chapterIndex, a.id, a.start, a.end, a.snippet, '', p.x, p.y);
	} else {
		var q = udn.position(id, -1, start);
		if (q) Android.cacheSelectionAsNote(chapterIndex, id, start, end, snippet, content, q.x, q.y);
	}
}

// A note marker stands in the margin at the note's line; notes on one line share it. The group
// is named by the hash of its notes, and each note of the group is reported under that name.
function setupNoteGroup(chapterIndex, id, start, end) {
	var p = udn.position(id, -1, start);
	if (!p) return;
	var markers = document.querySelectorAll('.uiWebviewNote'), marker = null;
	for (var i = 0; i < markers.length; i++) if (markers[i].getAttribute('data-y') == String(p.y)) marker = markers[i];
	if (!marker) {
		marker = document.createElement('div');
		marker.className = 'uiWebviewNote';
		marker.setAttribute('data-y', p.y);
		marker.setAttribute('data-notes', '');
		marker.style.top = p.y + 'px';
		marker.style.left = Math.max(0, p.x - PADDING_NOTE_GROUP) + 'px';
		document.body.appendChild(marker);
	}
	var entry = id + ':' + start + ':' + end + ';', notes = marker.getAttribute('data-notes');
	if (notes.indexOf(entry) < 0) notes += entry;
	var hash = udn.hash(notes);
	marker.setAttribute('data-notes', notes);
	marker.setAttribute('data-group', chapterIndex + '-' + hash);
	var list = notes.split(';');
	for (var n = 0; n < list.length - 1; n++) {
		var note = list[n].split(':');
		Android.reportNoteGroup(String(hash), chapterIndex, note[0], parseInt(note[1], 10), parseInt(note[2], 10));
	}
}

// The note's position comes in the app's pixels; the marker of its line goes.
function removeNoteGroup(x, y) {
	var markers = document.querySelectorAll('.uiWebviewNote'), cssY = y / (window.devicePixelRatio || 1);
	for (var i = 0; i < markers.length; i++) {
		if (Math.abs(markers[i].getAttribute('data-y') - cssY) < 2) markers[i].parentNode.removeChild(markers[i]);
	}
}

// What lies under a touch: "note_SEP_<group>", "span_SEP_<anchor>" or null.
function testTouchSynchronizedly(chapterIndex, x, y) {
	var e = document.elementFromPoint(x, y), result = null;
	if (e && e.className == 'uiWebviewNote') {
		result = 'note_SEP_' + e.getAttribute('data-group');
	} else {
		var span = udn.markAt(x, y);
		if (span) result = 'span_SEP_' + span.getAttribute('data-anchor');
	}
	Android.confirmTouchSynchronizedly(result);
}
