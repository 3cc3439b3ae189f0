/*
 * Ranging callback that turns each ranged beacon into at most one notification, looking its
 * message up through DDBeacon and skipping beacons that DDBeacon reports as headcount ones.
 */
package me.welretor.ibeacon;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Collection;

import me.welretor.api.model.BeaconMessage;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

/** Posts the stored message of each ranged beacon but headcount ones, one notification a message. */
public class BeaconRangeNotifier implements RangeNotifier {

    private final Context mContext;

    public BeaconRangeNotifier(Context context) {
        mContext = context;
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Beacon beacon : beacons) {
            DDBeacon ddBeacon = new DDBeacon(beacon);
            // Headcount beacons are skipped before any message lookup, so they never notify even
            // when a message is stored for them.
            if (ddBeacon.isHeadcountBeacon(mContext)) {
                continue;
            }
            BeaconMessage message = ddBeacon.getBeaconMessageFromBeacon(mContext);
            if (message != null) {
                // The message's row id is the notification id, so ranging the same beacon again
                // replaces its notification instead of adding another.
                notificationManager.notify(message.getId(), new Notification.Builder(mContext)
                        .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                        .setContentTitle(message.getTitle())
                        .setContentText(message.getText())
                        .build());
            }
        }
    }
}
