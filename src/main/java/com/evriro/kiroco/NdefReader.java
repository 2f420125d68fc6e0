package com.evriro.kiroco;

import android.nfc.NdefMessage;

/**
 * Holds the listener the NFC screens implement for the NDEF content of a tag.
 */
public class NdefReader {

	public interface NdefReaderListener {
		void readNdefMessages(NdefMessage[] messages);
		void readNdefEmptyMessage();
		void readNonNdefMessage();
	}
}
