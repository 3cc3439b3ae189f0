/*
 * Robolectric tests that drive BeaconService through its start command, region callbacks and
 * destroy, then inspect the BeaconManager singleton it configures, and that check DDBeacon's
 * lookups. setUp resets the library's static singletons and fakes an enabled BLE adapter and the
 * library's scanning service, so each test begins with a fresh manager. Rows are inserted through
 * the content resolver, so the notifier and DDBeacon read the same tables the test fills.
 */
package me.welretor.ibeacon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.bluetooth.BluetoothAdapter;
import android.content.*;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.nio.ByteBuffer;
import java.util.List;

import me.welretor.db.tables.BeaconMessagesTable;
import me.welretor.db.tables.ItemTable;

import org.altbeacon.beacon.*;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Region region = new Region("WelreTorBeacon", Identifier.parse(BeaconService.UUID), null, null);
    /**
     * iBeacon layout: fixed bytes 0x02 0x15 at offsets 2-3, a 16-byte id1 (the UUID), two-byte id2
     * and id3 (major and minor) and a power byte.
     */
    private final BeaconParser iBeaconParser = new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
    private BeaconService service;

    @Before
    public void setUp() {
        // Clear the library's process-wide singletons.
        ReflectionHelpers.setStaticField(BeaconManager.class, "client", null);
        ReflectionHelpers.setStaticField(MonitoringStatus.class, "sInstance", null);
        setUser(true, true);
        // Bluetooth LE present and enabled, so start keeps running unless a test changes these.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Android binds the library's own service.
        Class<org.altbeacon.beacon.service.BeaconService> scanner = org.altbeacon.beacon.service.BeaconService.class;
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, scanner),
                Robolectric.buildService(scanner).create().get().onBind(null));
    }

    /**
     * apply updates the in-memory preferences at once, so the next start sees the new values.
     */
    private void setUser(boolean loggedIn, boolean beaconNotifications) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("logged_in", loggedIn).putBoolean("beacon_notification_enabled", beaconNotifications).apply();
    }

    private BeaconManager start() {
        service = Robolectric.buildService(BeaconService.class).create().get();
        // Every start must return START_STICKY, including the runs where the service stops itself.
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(app, BeaconService.class), 0, 1));
        shadowOf(Looper.getMainLooper()).idle();
        return BeaconManager.getInstanceForApplication(app);
    }

    /** What the parser reads from an iBeacon advertisement of BeaconService.UUID. */
    private static Beacon beacon(BeaconParser parser, int major, int minor) {
        // Major and minor go in as big-endian shorts, so 32768 is stored as 0x8000 and read back
        // as id2 32768; -60 is the RSSI and the last byte stays zero.
        return parser.fromScanData(ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 0x1A, (byte) 0xFF, 0x4C, 0, 2, 0x15})
                .put(Identifier.parse(BeaconService.UUID).toByteArray()).putShort((short) major).putShort((short) minor).array(), -60, null);
    }

    private DDBeacon ddBeacon(int major, int minor) {
        return new DDBeacon(beacon(iBeaconParser, major, minor));
    }

    /**
     * Takes alternating column names and values, so the count must be even; each value is stored
     * as a string, which the INTEGER columns' affinity turns back into a number.
     */
    private void store(Uri table, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], "" + columnsAndValues[i + 1]);
        }
        app.getContentResolver().insert(table, values);
    }

    private void storeMessage(int major, int minor, String title) {
        store(BeaconMessagesTable.CONTENT_URI, "major", major, "minor", minor, "title", title, "text", "Text of " + title);
    }

    @Test
    public void startSetsUpTheManagerAndMonitorsTheRegion() {
        BeaconManager manager = start();
        assertFalse(shadowOf(service).isStoppedBySelf());
        // The parser the service added at index 1 reads the iBeacon layout, so minor 7 comes back
        // as id3.
        assertEquals(7, beacon(manager.getBeaconParsers().get(1), 2, 7).getId3().toInt());
        // Foreground scans last 10 s with 30 s gaps, background scans 10 s with 120 s gaps, read
        // by reflection.
        assertEquals(List.of(10000L, 30000L, 10000L, 120000L), List.of("foregroundScanPeriod", "foregroundBetweenScanPeriod",
                "backgroundScanPeriod", "backgroundBetweenScanPeriod").stream().map(f -> ReflectionHelpers.getField(manager, f)).toList());
        assertTrue(manager.getRangingNotifier() instanceof BeaconRangeNotifier);
        assertTrue(manager.getMonitoredRegions().contains(region));
        // A repeated start command must not add the parser again.
        service.onStartCommand(null, 0, 2);
        assertEquals(2, manager.getBeaconParsers().size());
    }

    @Test
    public void startStopsItselfWhenLoggedOutNotificationsOffOrBluetoothOffOrAbsent() {
        setUser(false, true);
        assertStopsItself();
        setUser(true, false);
        assertStopsItself();
        setUser(true, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertStopsItself();
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", false);
        assertStopsItself();
    }

    private void assertStopsItself() {
        start();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void rangesOnlyInsideTheRegion() {
        BeaconManager manager = start();
        // Starting the scan only monitors; ranging begins on entering the region and stops on
        // leaving it.
        service.startBeaconScanning();
        assertTrue(manager.getRangedRegions().isEmpty());
        service.didEnterRegion(region);
        assertTrue(manager.getRangedRegions().contains(region));
        service.didExitRegion(region);
        assertTrue(manager.getRangedRegions().isEmpty());
        // Destroying after a start stops monitoring the region.
        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.getMonitoredRegions().isEmpty());
        // A service destroyed without ever being started must not throw.
        Robolectric.buildService(BeaconService.class).create().destroy();
    }

    @Test
    public void rangedBeaconsPostTheirStoredMessagesOnce() {
        BeaconManager manager = start();
        service.didEnterRegion(region);
        storeMessage(1, 2, "Welcome");
        storeMessage(3, 4, "Headcount");
        // The packed id puts major above bit 16: 3 << 16 | 4 = 196612, marking the 3/4 beacon as
        // headcount.
        store(ItemTable.CONTENT_URI, "_id", 3 << 16 | 4);
        // Two identical rangings: 1/2 has a message, 3/4 is headcount and 5/6 has none, so exactly
        // one notification must remain.
        for (int i = 0; i < 2; i++) {
            manager.getRangingNotifier().didRangeBeaconsInRegion(List.of(beacon(iBeaconParser, 1, 2),
                    beacon(iBeaconParser, 3, 4), beacon(iBeaconParser, 5, 6)), region);
        }
        List<String> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .map(n -> n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT)).toList();
        System.out.println("Notifications posted: " + posted);
        assertEquals(List.of("Welcome: Text of Welcome"), posted);
    }

    @Test
    public void lookupsUseThePackedIdEvenWhenNegativeAndTheUuidMajorAndMinor() {
        // Major 32768 fills the sign bit, so the expected packed id 0x8000_0000 | 5 is
        // -2147483643, a string whose minus sign the items pattern still accepts.
        assertEquals("" + (0x8000_0000 | 5), ddBeacon(32768, 5).getBeaconItemId());
        store(ItemTable.CONTENT_URI, "_id", ddBeacon(32768, 5).getBeaconItemId());
        assertTrue(ddBeacon(32768, 5).isHeadcountBeacon(app));
        // The tracking object carries the region UUID with major and minor as numbers.
        assertEquals("{\"uuid\":\"51ea51f9-2455-49fe-b751-09c609c70633\",\"major\":7,\"minor\":9}",
                ddBeacon(7, 9).getBeaconTrackingObject().toString());
    }
}
