/*
 * Runs as a started service that, when the user is logged in, beacon notifications are on and
 * Bluetooth is available, sets up an iBeacon parser and scan timing on the shared BeaconManager.
 * It then monitors one region through RegionBootstrap. Entry and exit callbacks flip isInRegion
 * and start or stop ranging, whose results go to a BeaconRangeNotifier. onDestroy stops ranging
 * and then disables monitoring.
 */
package me.welretor.ibeacon;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import me.welretor.StateManager;
import me.welretor.util.DDLog;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class BeaconService extends Service implements BootstrapNotifier{

    private final static String TAG = "WelreTorBeacon";
    public final static String UUID = "51EA51F9-2455-49FE-B751-09C609C70633";

    // Longer scan periods are more battery friendly but have a longer time to record a detection (10 seconds scanning in both modes, 30 seconds between scans in the foreground and 2 minutes in the background)
    public static final long BACKGROUND_SCAN_PERIOD = 10000L;
    public static final long FOREGROUND_SCAN_PERIOD = 10000l;
    public static final long FOREGROUND_BETWEEN_SCAN_PERIOD = 30000l;
    public static final long BACKGROUND_BETWEEN_SCAN_PERIOD = 120000l;

    /**
     * AltBeacon layout telling the parser which bytes must match and where the three identifiers
     * and the power value sit; the second and third identifiers are later read as major and minor.
     */
    private static final String IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

    /**
     * Set only by the region callbacks; startBeaconScanning ranges only while it is true.
     */
    private boolean isInRegion = false;

    private BeaconManager beaconManager;
    private BackgroundPowerSaver backgroundPowerSaver;

    private Region mRegion;
    private RegionBootstrap regionBootstrap;
    private RangeNotifier rangeNotifier;

    private Context mContext;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start request, so the manager is fetched each time, but setup runs only
        // while regionBootstrap is null, which keeps the parser from being added twice.
        mContext = getBaseContext().getApplicationContext();
        beaconManager = BeaconManager.getInstanceForApplication(mContext);

        // If any precondition fails, the service stops itself instead of setting up scanning.
        if(!checkValidEnvironment(beaconManager)) {
            this.stopSelf();
        } else if(regionBootstrap == null) {
            setupBeaconManager();
        }
        // START_STICKY asks the system to recreate the service if it is killed while started,
        // which runs these checks again.
        return Service.START_STICKY;
    }

    private void setupBeaconManager() {
        
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(IBEACON_LAYOUT));

        beaconManager.setForegroundScanPeriod(FOREGROUND_SCAN_PERIOD);
        beaconManager.setForegroundBetweenScanPeriod(FOREGROUND_BETWEEN_SCAN_PERIOD);
        beaconManager.setBackgroundScanPeriod(BACKGROUND_SCAN_PERIOD);
        beaconManager.setBackgroundBetweenScanPeriod(BACKGROUND_BETWEEN_SCAN_PERIOD);
        backgroundPowerSaver = new BackgroundPowerSaver(mContext);

        // Matches every beacon with this UUID, whatever its major and minor ids
        mRegion = new Region(TAG, Identifier.parse(UUID), null, null);
        // Creating the bootstrap starts monitoring mRegion and sends entry and exit events to this
        // service; it reads getApplicationContext, so mContext must already be set.
        regionBootstrap = new RegionBootstrap(this, mRegion);

        rangeNotifier = new BeaconRangeNotifier(mContext);
        beaconManager.setRangeNotifier(rangeNotifier);
    }

    /**
     * Does nothing until a region entry has been reported, and relies on setup having created
     * beaconManager and mRegion.
     */
    public void startBeaconScanning() {
        if(isInRegion) {
            try {
                beaconManager.startRangingBeaconsInRegion(mRegion);
            } catch (RemoteException e) {
                DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
            }
        }
    }

    public void stopBeaconScanning() {
        try {
            if(beaconManager != null) {
                beaconManager.stopRangingBeaconsInRegion(mRegion);
            }
        } catch (RemoteException e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * True only if all three checks pass; any exception, such as checkAvailability failing on a
     * device without Bluetooth LE, is logged and counts as false.
     */
    private boolean checkValidEnvironment(BeaconManager beaconManager) {
        boolean isValid = false;
        try {
            if(StateManager.isLoggedIn(mContext) && StateManager.isBeaconNotificationEnabled(mContext) && beaconManager.checkAvailability()) {
                isValid = true;   
            }
        } catch(Exception ex) {
            DDLog.e(DDLog.DEFAULT_TAG, ex.getMessage(), ex);
        }
        return isValid;
    }

    /**
     * Returns the context captured in onStartCommand, which RegionBootstrap uses; it is null
     * before the first start command.
     */
    @Override
    public Context getApplicationContext() {
        return mContext;
    }

    @Override
    public void didEnterRegion(Region region) {
        isInRegion = true;
        try {
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
        }
    }

    @Override
    public void didExitRegion(Region region) {
        isInRegion = false;
        try {
            beaconManager.stopRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            DDLog.e(DDLog.DEFAULT_TAG, e.getMessage(), e);
        }
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        
    }

    @Override
    public void onDestroy() {
        // Ranging is stopped first, then the bootstrap is disabled so region monitoring ends as
        // well.
        stopBeaconScanning();
        if(regionBootstrap != null) {
            regionBootstrap.disable();
        }
        super.onDestroy();
    }

}
