package com.evriro.kiroco.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.evriro.kiroco.ServerTest;
import com.evriro.kiroco.TimelineDBHandler;
import com.evriro.kiroco.TimelineEntry;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The model rules the message and sender jobs rest on. */
public class ModelsTest extends ServerTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void unreadMessagesAreStoredUntilTheFirstFailedRow() throws Exception {
		OfflineMessageModel db = new OfflineMessageModel(app);
		db.open();
		String row = "{\"id\":\"%s\",\"from\":\"bob\",\"date_created\":\"2024-01-01 10:00:00\",\"message\":\"m\","
				+ "\"contains_image\":\"0\",\"contains_video\":\"0\",\"image_url\":\"\",\"video_url\":\"\",\"read\":\"0\"}";
		JSONArray unread = new JSONArray("[" + String.format(row, "1") + ",{\"id\":\"2\",\"message\":\"no sender\"},"
				+ String.format(row, "3") + "]");

		assertFalse(db.createFromJsonArray(unread)); // the failed row is reported
		assertEquals(1, db.findAll().getCount());
		assertTrue(db.checkMessageExists("1"));
		assertFalse(db.checkMessageExists("3"));
		db.close();
	}

	@Test
	public void aSenderIsLinkedToOnePieceAndItsTimelineMatchesTheNameInAnyCase() {
		SenderJewelleryModel links = new SenderJewelleryModel(app);
		links.open();
		assertTrue(links.create(1, "04A1", "Alice") > 0);
		assertEquals(-1, links.create(2, "0B0C", "Alice"));
		assertNull(links.usernameFromNFCID("0B0C"));

		TimelineDBHandler timeline = new TimelineDBHandler(app);
		timeline.addTimelineEntry(new TimelineEntry("1", "alice", "2024-01-01 10:00:00", "hi", null));
		timeline.addTimelineEntry(new TimelineEntry("2", "carol", "2024-01-01 11:00:00", "other", null));
		List<TimelineEntry> entries = timeline.getTimelineEntriesForUsers(links.usernameFromNFCID("04A1"));
		assertEquals(1, entries.size());
		assertEquals("hi", entries.get(0).getMessage());
		timeline.close();
		links.close();
	}

	@Test
	public void aSafeItemWithoutADateIsStampedWithTheCurrentTime() {
		SafeModel db = new SafeModel(app);
		db.open();
		db.create("undated", null, "0D0D0D01", "note", "n", "", null, null);
		Cursor c = db.findByUid("undated");
		assertTrue(c.getString(c.getColumnIndex(SafeModel.KEY_DATE_CREATED)).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		c.close();
		db.close();
	}
}
