/*
 * Names and schema of the beacon messages table and its content URIs, with each message keyed by a
 * major and minor number.
 */
package me.welretor.db.tables;

import android.net.Uri;

import me.welretor.db.DDContentProvider;

public class BeaconMessagesTable {

    public static final String TABLE_NAME = "beacon_messages";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MAJOR = "major";
    public static final String COLUMN_MINOR = "minor";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_TEXT = "text";
    public static final Uri CONTENT_URI = DDContentProvider.BASE_URI.buildUpon().appendPath(TABLE_NAME).build();
    public static final String CREATE = "CREATE TABLE beacon_messages (_id INTEGER PRIMARY KEY, major INTEGER, minor INTEGER, title TEXT, text TEXT)";

    public static Uri buildMessageForMajorAndMinorIdsUri(int major, int minor) {
        return CONTENT_URI.buildUpon().appendPath("" + major).appendPath("" + minor).build();
    }
}
