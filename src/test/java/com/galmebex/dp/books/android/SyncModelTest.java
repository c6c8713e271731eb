/*
 * Checks SyncableItemAnnotationModel's merge rules with anchors from one helper. merge returns
 * whether the local model changed, and testMerge answers the same question without applying
 * anything. receiveSidsFrom copies server sids onto the local annotations with the same id. A sid
 * then finds its annotation even after it moved to another id.
 */
package com.galmebex.dp.books.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galmebex.dp.books.android.reader.epub.model.PositionAnchorModel;
import com.galmebex.dp.books.android.reader.epub.model.SyncableItemAnnotationModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** The reading-sync model's merge rules: progress, server sids and moved annotations. */
@RunWith(RobolectricTestRunner.class)
public class SyncModelTest {

	/**
	 * Takes the time in seconds; 100 becomes a Date of 100000 ms.
	 */
	private static PositionAnchorModel anchor(String id, String sid, long seconds) {
		PositionAnchorModel anchor = new PositionAnchorModel(id, 2);
		anchor.setSid(sid);
		anchor.setTimestamp(new Date(seconds * 1000));
		return anchor;
	}

	@Test
	public void progressIsAdoptedOnlyWhenThereIsOne() {
		SyncableItemAnnotationModel local = new SyncableItemAnnotationModel("1002");
		SyncableItemAnnotationModel remote = new SyncableItemAnnotationModel("1002");
		// With no progress on either side, merge reports no change.
		assertFalse(local.merge(remote)); // neither side has progress
		remote.setProgress(anchor("udn3", "p1", 100));
		// testMerge runs first, so local is still unchanged when merge applies the same change.
		assertTrue(local.testMerge(remote)); // as merge would take it
		assertTrue(local.merge(remote));

		local.receiveSidsFrom(new SyncableItemAnnotationModel("1002")); // an answer without progress
		// A reply without progress leaves the sid received earlier, p1, in place.
		assertEquals("p1", local.getProgress().getSid());
	}

	@Test
	public void serverSidsFindTheAnnotationAndAMovedOneReplacesIt() {
		SyncableItemAnnotationModel local = new SyncableItemAnnotationModel("1002");
		local.setBookmark(anchor("udn3", null, 100));
		SyncableItemAnnotationModel pushed = new SyncableItemAnnotationModel("1002");
		pushed.setBookmark(anchor("udn3", "b1", 100));
		local.receiveSidsFrom(pushed);
		// The sid b1 lands on the very local bookmark with id udn3, not on a copy.
		assertSame(local.getBookmarks().values().iterator().next(), local.getAnnotationBySid("b1"));

		SyncableItemAnnotationModel remote = new SyncableItemAnnotationModel("1002");
		remote.setBookmark(anchor("udn7", "b1", 200)); // moved on another device
		assertTrue(local.merge(remote));
		assertEquals(1, local.getBookmarks().size());
		// Same sid b1 with a new id and a later time: merge replaces the old bookmark rather than
		// adding one, so one remains, with id udn7.
		assertEquals("udn7", local.getAnnotationBySid("b1").getId());
	}
}
