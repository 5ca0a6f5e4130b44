/*
 * Holds flash timing and count constants on one eagerly created instance, and decides whether the
 * battery charge permits flashing. isBatteryAvailable reads the stored threshold preference, which
 * defaults to FLASH_PERCENT, and compares it with the level from getBatteryPercentage.
 */
package com.melsavik.caller.name.announcer.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.melsavik.caller.name.announcer.R;

public class AppDefaultValues {

    public final int FLASH_DEFAULT_AMOUNT_PER_CALL = 350;//350
    public final int FLASH_NOTIFICATION_AMOUNT = 3;//3
    public final int FLASH_SOS_AMOUNT = 3000;//3000

    public final int FLASH_TEST = 3;//3
    public final int FLASH_BLINK_SPEED_DEFAULT_VALUE = 50;//50
    public final int FLASH_PERCENT = 15;//15

    public final int FLASH_ON_TIME = 1550;
    public final int FLASH_OFF_TIME = 250;


    private static AppDefaultValues ourInstance = new AppDefaultValues();
    /**
     * All callers of the single instance share this field, and it holds the last level read.
     */
    int level;

    public static AppDefaultValues getInstance() {
        return ourInstance;
    }

    private AppDefaultValues() {
    }

    public int getBatteryPercentage(Context context) {
        try {
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Passing a null receiver returns the current sticky battery broadcast without
            // registering anything.
            Intent batteryStatus = context.getApplicationContext().registerReceiver(null, iFilter);

            level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

        } catch (Exception ex) {
            // On any failure, such as a missing sticky intent, the level is reported as 99, so any
            // threshold below 99 still passes.
            level = 99;
        }
        return level;
    }

    public boolean isBatteryAvailable(Context context) {
        int preferencePercentage = Shared.getInstance().getIntValueFromPreference(context.getString(R.string.pref_battery_percent), FLASH_PERCENT, context);

        // The comparison is strict: with the default threshold of 15, a level of 15 returns false
        // and 16 returns true.
        return getBatteryPercentage(context) > preferencePercentage;
    }
}
