// Text selection for BTWebView ("android.selection"): a long press selects the word under it,
// the handles move the selection's ends, and each change reaches the app through the
// TextSelection interface with the selection's bounds (CSS px, document-absolute).
var android = window.android || {};
android.selection = {
	longTouch: function (x, y) {
		var r = document.caretRangeFromPoint(x, y), s = window.getSelection();
		if (!r) return;
		s.removeAllRanges();
		s.addRange(r);
		s.modify('move', 'backward', 'word');
		s.modify('extend', 'forward', 'word');
		if (s.isCollapsed) return;
		TextSelection.startSelectionMode();
		android.selection.report();
	},

	setStartPos: function (x, y) {
		android.selection.moveEnd(x, y, true);
	},

	setEndPos: function (x, y) {
		android.selection.moveEnd(x, y, false);
	},

	moveEnd: function (x, y, start) {
		var s = window.getSelection(), p = document.caretRangeFromPoint(x, y);
		if (!s.rangeCount || !p) return;
		var r = s.getRangeAt(0).cloneRange();
		if (start) r.setStart(p.startContainer, p.startOffset); else r.setEnd(p.startContainer, p.startOffset);
		if (r.collapsed) return;
		s.removeAllRanges();
		s.addRange(r);
		android.selection.report();
	},

	clearSelection: function () {
		window.getSelection().removeAllRanges();
	},

	report: function () {
		var s = window.getSelection(), r = s.getRangeAt(0), rect = r.getBoundingClientRect(), serialized = '';
		var bounds = JSON.stringify({left: Math.round(rect.left + window.scrollX), top: Math.round(rect.top + window.scrollY),
			right: Math.round(rect.right + window.scrollX), bottom: Math.round(rect.bottom + window.scrollY)});
		try {
			if (!rangy.initialized) rangy.init();
			serialized = rangy.serializeRange(r, true, document.body);
		} catch (e) {
			TextSelection.jsError(String(e));
		}
		TextSelection.selectionChanged(serialized, s.toString(), bounds, bounds);
	}
};
