package com.evriro.kiroco;

/**
 * Holds a single constant MIME type string for the application.
 */
public class MimeType {

    // The mime type we choose should be UNIQUE to our application
    public static final String NFC_DEMO = "application/bmce.kiroco.jewellery";
}
