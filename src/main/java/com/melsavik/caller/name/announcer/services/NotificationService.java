/*
 * Watches posted status-bar notifications and reacts only to those from the device's default SMS
 * app. It pulls the sender and text out of the ticker and hands them to SMSServices to be spoken,
 * and it starts a flash-blink service for the SMS. Notifications older than three seconds, from
 * this app itself, or from other packages are ignored. Announcing and flashing each pass their own
 * checks: the power switch, the call-active flag, and the ringer mode through
 * RingingMode_announcer or RingingMode. Flashing also checks battery and lock state. Preferences
 * are read through Shared again on each notification, so changes apply to the next one.
 */
package com.melsavik.caller.name.announcer.services;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.melsavik.caller.name.announcer.R;
import com.melsavik.caller.name.announcer.Utils.AppDefaultValues;
import com.melsavik.caller.name.announcer.Utils.Feature;
import com.melsavik.caller.name.announcer.Utils.Shared;

/**
 * Limited to API 18 and up, the level that introduced notification listeners.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationService extends NotificationListenerService {
    //for sms  function
    public static NotificationManager mNotificationManager;
    public int mId = 111;
    String text = "";

    public String mtitle = "";
    public String message="";
    /**
     * Parsing state for one ticker. now_text turns true at the first colon, and un_known marks a
     * title holding '+' or '0'. Both are reset after each announcement.
     */
    public Boolean now_text=false;
    public Boolean un_known=false;
    String title;
    String ticker;
    String specific_name_4_unknow,before_announcnmnt_pref,after_announcment_pref;
    Context context;
    Boolean Announce_unknow_pref_switch_sms;
    private SharedPreferences sharedPreferences;


    @Override
    public void onCreate() {
        super.onCreate();
        // Announcement wording is loaded from the SpeakCallerName file once, when the listener is
        // created.
        sharedPreferences=getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
        specific_name_4_unknow=sharedPreferences.getString("Specific_name_4_unknown_sms","an unknown ");
        Announce_unknow_pref_switch_sms=sharedPreferences.getBoolean("Announce_unknow_pref_switch_sms",true);
        before_announcnmnt_pref = sharedPreferences.getString("Before_announcment_pref_sms","You have a message from !");
        after_announcment_pref = sharedPreferences.getString("After_announcment_pref_sms","! and the message is ");
        specific_name_4_unknow=sharedPreferences.getString("Specific_name_4_unknown_sms","an unknown ");
        Announce_unknow_pref_switch_sms=sharedPreferences.getBoolean("Announce_unknow_pref_switch_sms",true);
        context=NotificationService.this;

    }


    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        String notificationPackage = sbn.getPackageName();
        Boolean specificApplicationFlash = Shared.getInstance().getBooleanValueFromPreference(notificationPackage, false, getApplicationContext());
        boolean powerStatus = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_power_key), true, getApplicationContext());
        boolean smsStatus = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_sms_key), true, getApplicationContext());
        boolean smsSenderName = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.sms_sender_name_announce),true,getApplicationContext());
        boolean allAppFlash = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_notification_apps_status), true, getApplicationContext());
        // Below KitKat this stays empty, so no package matches and SMS handling is skipped.
        String defaultSmsApp = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            defaultSmsApp = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());
        }
        // when is the notification's own timestamp; anything more than 3000 ms older than now is
        // ignored.
        if(System.currentTimeMillis() - sbn.getNotification().when > 3000 ){
            return;
        }

        // Skips this app's own notifications so it never reacts to itself.
        if (notificationPackage.equalsIgnoreCase(this.getPackageName())) {
            return;
        }

        if (notificationPackage.equalsIgnoreCase(defaultSmsApp)) {

            // Without ticker text there is no sender to parse, and nothing is announced.
            ticker = null;
            if (sbn.getNotification().tickerText != null) {
                ticker = sbn.getNotification().tickerText.toString();
            }


            //////////////define sms  and sender name here.
            if(powerStatus && smsSenderName && ticker != null && RingingMode_announcer(getApplicationContext())){
                try {
                    int i =0;
                    // Walks the ticker one character at a time: everything before the first ':'
                    // builds mtitle, and the ':' plus all after it builds message. For "Work: see
                    // you" that gives mtitle "Work" and message ": see you". A title such as
                    // "+123" sets un_known.
                    while(i<=ticker.length())
                    {

                        String x = String.valueOf(ticker.charAt(i));
                        if (x.equalsIgnoreCase(":"))
                        {
                            now_text=true;
                        }
                        if(now_text)
                        {
                            message+=x;
                        }
                        else
                        {
                            mtitle+=x;
                            if (x.equalsIgnoreCase("+")||x.equalsIgnoreCase("0"))
                            {
                                un_known=true;
                            }

                        }
                        i++;
                    }
                }
                catch (Exception e)
                {

                }
                // Any exception in the walk is caught and ignored, so the text gathered up to that
                // point is used. An unknown sender replaces the whole title with "Unknown".
                if (un_known)
                {

                    mtitle="Unknown";
                }


                // Announces only when no call is active. The running SMSServices is stopped first,
                // and the new title and message go to it through its static fields before a fresh
                // start. Android O and later need startForegroundService for a start from the
                // background.
                if(!Shared.getInstance().getBooleanValueFromPreference(getResources().getString(R.string.call_is_active),false,context)){
                    context.stopService(new Intent(context, SMSServices.class));


                    SMSServices.mtitle=mtitle;
                    SMSServices.message=message;

                    Intent intent = new Intent(context, SMSServices.class);
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
                    {
                        context.startForegroundService(intent);
                    }
                    else
                    {
                        context.startService(intent);
                    }
                }
                // Cleared here because these fields otherwise carry over to the next notification.
                now_text=false;
                un_known=false;
                mtitle="";
                message="";
            }

            boolean audible = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_sms_key), true, context);
            boolean smsValue = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_sms_key), true, context);
            // The checks short-circuit in order, so RingingMode, which may write the call-off
            // preference, runs only after the earlier checks pass. Alert_only_whenLocked is
            // checked last.
            if (!Shared.getInstance().getBooleanValueFromPreference(getResources().getString(R.string.call_is_active),false,context) && powerStatus && audible && AppDefaultValues.getInstance().isBatteryAvailable(context) && smsValue && RingingMode(context) && Alert_only_whenLocked(getApplicationContext())) {

                if (AppDefaultValues.getInstance().isBatteryAvailable(getApplicationContext())) {

                    // Up to Android M the Camera-API service is used. Later versions use
                    // Camera2BlinkFlashService, but only when Shared reports the SMS permissions
                    // granted; otherwise there is no flash.
                    if (Build.VERSION.SDK_INT <=  Build.VERSION_CODES.M)
                        Shared.getInstance().startFlashBlinkService(Feature.SMS.name(), context, CameraBlinkFlashServices.class.getSimpleName());
                    else if (Shared.getInstance().hasPermissionsGranted(Shared.getInstance().SMS, context))
                        Shared.getInstance().startFlashBlinkService(context, Camera2BlinkFlashService.class.getSimpleName(), Feature.SMS.name());
                }
            }
        }


    }


    /**
     * Returns true when the keyguard is showing, or when it is not and the SCREEN_OFF_ON
     * preference is off, its default. With that preference on, flashing happens only on a locked
     * screen.
     */
    private boolean Alert_only_whenLocked(Context context) {
        boolean checked = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.SCREEN_OFF_ON), false, context);
        if (((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode()) {
            //it is locked
            return true;
        } else {
            //it is not locked
            if (!checked) {
                return true;

            }
            else return false;
        }
    }
    /**
     * Maps the ringer mode to its flash preference, each defaulting to true. When the preference
     * allows, it also writes false to the call-off preference, so CameraBlinkFlashServices does
     * not stop the loop. Any other mode gives false.
     */
    private boolean RingingMode(Context context) {

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch ( am.getRingerMode() ) {
            case AudioManager.RINGER_MODE_NORMAL:
                boolean normalSoundMode = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_normal_mode_key), true, context);
                if (normalSoundMode) {
                    Shared.getInstance().saveBooleanToPreferences(context.getString(R.string.pref_call_off_key), false, context);
                    return true;
                } else {
                    return false;
                }
            case AudioManager.RINGER_MODE_SILENT:
                boolean silentSoundMode = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_silent_key), true, context);
                if (silentSoundMode) {
                    Shared.getInstance().saveBooleanToPreferences(context.getString(R.string.pref_call_off_key), false, context);
                    return true;
                } else {
                    return false;
                }
            case AudioManager.RINGER_MODE_VIBRATE:
                boolean vibrationMode = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_vibrate_key), true, context);
                if (vibrationMode) {
                    Shared.getInstance().saveBooleanToPreferences(context.getString(R.string.pref_call_off_key), false, context);
                    return true;
                } else {
                    return false;
                }
        }
        return false;
    }
    /**
     * Normal mode always allows the announcement; silent and vibrate allow it only if their
     * announcer preference is set, which defaults to false.
     */
    private boolean RingingMode_announcer(Context context) {

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch ( am.getRingerMode() ) {
            case AudioManager.RINGER_MODE_NORMAL:
                return true;
            case AudioManager.RINGER_MODE_SILENT:
                boolean silentSoundMode = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_silent_key_announcer), false, context);
                if (silentSoundMode) {
                    return true;
                } else {
                    return false;
                }
            case AudioManager.RINGER_MODE_VIBRATE:
                boolean vibrationMode = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_vibrate_key_announcer), false, context);
                if (vibrationMode) {
                    return true;
                } else {
                    return false;
                }
        }
        return false;
    }

    /**
     * Same mapping as RingingMode, but silent and vibrate default to false, an unrecognised mode
     * gives true, and no preference is written.
     */
    private boolean isAudioEnable_sms(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        switch ( am.getRingerMode() ) {
            case AudioManager.RINGER_MODE_NORMAL:
                return  Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_normal_mode_key), true, context);

            case AudioManager.RINGER_MODE_SILENT:
                return Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_silent_key), false, context);
            case AudioManager.RINGER_MODE_VIBRATE:
                return Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_vibrate_key), false, context);
        }
        return true;
    }

    /**
     * Removal only logs; nothing is cancelled or reset.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.i("Msg", "Notification Removed");
    }
}
