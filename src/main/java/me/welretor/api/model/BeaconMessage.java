/*
 * Immutable row of a stored beacon message, built straight from a cursor whose columns come in id,
 * title, text order.
 */
package me.welretor.api.model;

import android.database.Cursor;

public class BeaconMessage {

    private final int id;
    private final String title;
    private final String text;

    /** Reads the row in the order of UtilCursor.IBeaconMessagesQuery.PROJECTION. */
    public BeaconMessage(Cursor cursor) {
        id = cursor.getInt(0);
        title = cursor.getString(1);
        text = cursor.getString(2);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
