/*
 * Wraps an AltBeacon Beacon and reads its second and third identifiers as major and minor ids. It
 * combines them into an item id and uses them to look up a stored message and a matching item
 * through the content resolver. It also builds a JSON tracking object and a readable string from
 * all three ids.
 */
package me.welretor.ibeacon;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import me.welretor.api.model.BeaconMessage;
import me.welretor.db.tables.BeaconMessagesTable;
import me.welretor.db.tables.ItemTable;
import me.welretor.ui.itemlists.UtilCursor;
import me.welretor.util.DDLog;

import org.altbeacon.beacon.Beacon;
import org.json.JSONObject;

public class DDBeacon {

    private Beacon beacon;

    DDBeacon(Beacon beacon){
        this.beacon = beacon;
    }

    public String getBeaconItemId() {
        // Puts major in the high 16 bits and minor in the low 16, so major 3 and minor 5 give 3 *
        // 65536 + 5 = 196613; a major of 32768 or more yields a negative int.
        int itemId = beacon.getId2().toInt() << 16 | beacon.getId3().toInt();
        return "" + itemId;
    }

    protected BeaconMessage getBeaconMessageFromBeacon(Context context) {
        BeaconMessage beaconMessage = null;
        // Returns the first matching row as a BeaconMessage, or null when the cursor is null,
        // empty or reading fails; the finally block closes the cursor even after the early return.
        Uri uri = BeaconMessagesTable.buildMessageForMajorAndMinorIdsUri(beacon.getId2().toInt(), beacon.getId3().toInt());
        Cursor cursor = context.getContentResolver().query(uri, UtilCursor.IBeaconMessagesQuery.PROJECTION, null, null, null);
        try {
            if(cursor != null) {
                if(cursor.moveToFirst()) {
                    beaconMessage = new BeaconMessage(cursor);
                    return beaconMessage;
                }
            }
        } catch(Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return beaconMessage;
    }

    protected boolean isHeadcountBeacon(Context context) {
        // Looks up the item whose id is the packed major and minor from getBeaconItemId.
        Uri uri = ItemTable.buildItemUri(getBeaconItemId());
        Cursor cursor = context.getContentResolver().query(uri, UtilCursor.IItemsQuery.PROJECTION, null, null, null);
        boolean isHeadcountBeacon = false;
        try {
            // Only whether a row exists matters here; no columns are read.
            if(cursor != null && cursor.moveToFirst()) { // Means item exists so it's a headcount beacon
                isHeadcountBeacon = true;
            }
        } catch(Exception e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.toString(), e);
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return isHeadcountBeacon;
    }

    public Beacon getBeacon() {
        return beacon;
    }

    public void setBeacon(Beacon beacon) {
        this.beacon = beacon;
    }

    public JSONObject getBeaconTrackingObject() {
        JSONObject trackingObject = new JSONObject();
        try {
            trackingObject.put("uuid", beacon.getId1().toString());
            trackingObject.put("major", beacon.getId2().toInt());
            trackingObject.put("minor", beacon.getId3().toInt());
        } catch(Exception ex) {
            DDLog.e(ex.getMessage());
        }

        return trackingObject;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DDBeacon{");
        builder.append("UUID=").append(beacon.getId1()).append(", ");
        builder.append("Major=").append(beacon.getId2()).append(", ");
        builder.append("Minor=").append(beacon.getId3());
        builder.append("}");
        return builder.toString();
    }
}
