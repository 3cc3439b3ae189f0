/*
 * Content provider over one SQLite database holding an items table and a beacon messages table.
 * Reads are addressed by path: items/<id> selects by _id, beacon_messages/<major>/<minor> selects
 * messages for that pair, and the path segments after the table name become the selection
 * arguments. Inserts go only to the bare table URIs and return the new row's URI, while update and
 * delete are rejected.
 */
package me.welretor.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import me.welretor.db.tables.BeaconMessagesTable;
import me.welretor.db.tables.ItemTable;

/** Serves the items and beacon messages that the app's sync stores. */
public class DDContentProvider extends ContentProvider {

    public static final String AUTHORITY = "me.welretor";
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    private static final int ITEM = 1;
    private static final int BEACON_MESSAGES = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // '*' matches any one segment, so a negative packed id such as -2147483643 still reaches
        // the item query.
        MATCHER.addURI(AUTHORITY, ItemTable.TABLE_NAME + "/*", ITEM);
        // '#' matches digits only, so major and minor must both be non-negative numbers.
        MATCHER.addURI(AUTHORITY, BeaconMessagesTable.TABLE_NAME + "/#/#", BEACON_MESSAGES);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // The file is created and opened on the first getReadableDatabase or getWritableDatabase
        // call, not here, and that first open runs both CREATE statements.
        helper = new SQLiteOpenHelper(getContext(), "welretor.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(ItemTable.CREATE);
                db.execSQL(BeaconMessagesTable.CREATE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Drops the table-name segment: beacon_messages/1/2 gives {"1","2"} for the two
        // placeholders, and items/196612 gives {"196612"}.
        String[] ids = uri.getPathSegments().subList(1, uri.getPathSegments().size()).toArray(new String[0]);
        switch (MATCHER.match(uri)) {
            case ITEM:
                return helper.getReadableDatabase().query(ItemTable.TABLE_NAME, projection, ItemTable.COLUMN_ID + " = ?", ids, null, null, null);
            case BEACON_MESSAGES:
                return helper.getReadableDatabase().query(BeaconMessagesTable.TABLE_NAME, projection,
                        BeaconMessagesTable.COLUMN_MAJOR + " = ? AND " + BeaconMessagesTable.COLUMN_MINOR + " = ?", ids, null, null, null);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (!uri.equals(ItemTable.CONTENT_URI) && !uri.equals(BeaconMessagesTable.CONTENT_URI)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The last segment is the table name; insertOrThrow throws SQLException on failure such as
        // a duplicate _id, and the new row id is appended, e.g. items/196612.
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insertOrThrow(uri.getLastPathSegment(), null, values));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
