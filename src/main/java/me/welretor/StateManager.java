package me.welretor;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's state, as the app's login and settings screens store it. */
public class StateManager {

    public static boolean isLoggedIn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("logged_in", false);
    }

    public static boolean isBeaconNotificationEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("beacon_notification_enabled", true);
    }
}
