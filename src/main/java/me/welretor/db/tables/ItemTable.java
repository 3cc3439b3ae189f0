/*
 * Names, schema and content URIs of the items table, whose only column is the integer _id;
 * buildItemUri appends the id as one segment, e.g. items/196612.
 */
package me.welretor.db.tables;

import android.net.Uri;

import me.welretor.db.DDContentProvider;

public class ItemTable {

    public static final String TABLE_NAME = "items";
    public static final String COLUMN_ID = "_id";
    public static final Uri CONTENT_URI = DDContentProvider.BASE_URI.buildUpon().appendPath(TABLE_NAME).build();
    public static final String CREATE = "CREATE TABLE items (_id INTEGER PRIMARY KEY)";

    public static Uri buildItemUri(String itemId) {
        return CONTENT_URI.buildUpon().appendPath(itemId).build();
    }
}
