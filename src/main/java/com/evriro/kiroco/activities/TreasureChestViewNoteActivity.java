package com.evriro.kiroco.activities;

import com.evriro.kiroco.R;

/**
 * Shows a note kept in the treasure chest.
 * The item is the SafeModel row whose id is the extra messageId.
 */
public class TreasureChestViewNoteActivity extends TreasureChestViewSmsActivity {

	public TreasureChestViewNoteActivity() {
		layoutId = R.layout.activity_treasure_chest_view_note;
		messageViewId = R.id.tcViewNoteMessageTV;
	}
}
