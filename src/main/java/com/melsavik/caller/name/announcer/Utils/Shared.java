/*
 * Built once, eagerly, and reached through getInstance; it holds no per-call state beyond the two
 * permission arrays. Typed reads and a boolean write go to the default SharedPreferences of
 * whatever context is passed in. Flash services are addressed by their simple class name, which
 * getServiceIntent resolves against the package of Camera2BlinkFlashService, so any service named
 * this way must sit in that same package. The feature string travels as an extra keyed by the
 * feature_type resource string.
 */
package com.melsavik.caller.name.announcer.Utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.melsavik.caller.name.announcer.R;
import com.melsavik.caller.name.announcer.services.Camera2BlinkFlashService;

/**
 * Process-wide singleton over the app's default preferences, the permission sets the flash paths
 * check, and starting and stopping the flash services by their simple class names.
 */
public class Shared {

    /**
     * Arrays so they can be passed straight to hasPermissionsGranted or concatenated into one
     * permission request.
     */
    public final String[] PHONE = {Manifest.permission.READ_PHONE_STATE};
    public final String[] SMS = {Manifest.permission.RECEIVE_SMS};

    private static Shared ourInstance = new Shared();

    public static Shared getInstance() {
        return ourInstance;
    }

    private Shared() {
    }

    private SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getBooleanValueFromPreference(String key, boolean defaultValue, Context context) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public void saveBooleanToPreferences(String key, boolean value, Context context) {
        // commit writes synchronously, so a read right after sees the value; its success flag is
        // dropped.
        getPreferences(context).edit().putBoolean(key, value).commit();
    }

    public int getIntValueFromPreference(String key, int defaultValue, Context context) {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public float getFloatValueFromPreference(String key, float defaultValue, Context context) {
        return getPreferences(context).getFloat(key, defaultValue);
    }

    /**
     * Stops at the first permission not granted and returns false; an empty array returns true.
     */
    public boolean hasPermissionsGranted(String[] permissions, Context context) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same as the other overload with the arguments reordered; CallJobsTest uses this form to
     * start the legacy camera service.
     */
    public void startFlashBlinkService(String feature, Context context, String serviceSimpleName) {
        startFlashBlinkService(context, serviceSimpleName, feature);
    }

    /**
     * The Camera2 service calls startForeground in onStartCommand, so from Android O on it is
     * started as a foreground service.
     */
    public void startFlashBlinkService(Context context, String serviceSimpleName, String feature) {
        Intent intent = getServiceIntent(context, serviceSimpleName)
                .putExtra(context.getString(R.string.feature_type), feature);
        // Example: on API 26 or later, "Camera2BlinkFlashService" goes through
        // startForegroundService, while "CameraBlinkFlashServices" goes through startService at
        // every API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && serviceSimpleName.equals(Camera2BlinkFlashService.class.getSimpleName())) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public void stopFlashBlinkService(Context context, String serviceSimpleName) {
        context.stopService(getServiceIntent(context, serviceSimpleName));
    }

    /**
     * Delegates unchanged, so the name passed decides which service is stopped.
     */
    public void stopCamera2FlashBlinkService(Context context, String serviceSimpleName) {
        stopFlashBlinkService(context, serviceSimpleName);
    }

    private Intent getServiceIntent(Context context, String serviceSimpleName) {
        // For "Camera2BlinkFlashService" this names the component at the services package plus "."
        // plus that name; start and stop build the same intent, so a stop matches an earlier start
        // by name.
        return new Intent().setClassName(context, Camera2BlinkFlashService.class.getPackage().getName() + "." + serviceSimpleName);
    }
}
