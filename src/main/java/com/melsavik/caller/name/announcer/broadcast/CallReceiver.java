/*
 * Turns phone-state and outgoing-call broadcasts into caller-name announcements and flash
 * blinking. On RINGING it looks up the caller's contact name and may start CallServices, depending
 * on the ringer mode and stored toggles. It may also start a flash-blink service when the battery,
 * screen, ringer and do-not-disturb checks all pass; IDLE and OFFHOOK stop both services again.
 * State that must outlive one broadcast is kept in the "SpeakCallerName" preferences (CALL_STATUS,
 * sound_off), in preferences behind Shared (call_is_active, pref_call_off_key) and in the static
 * callerName. Each onReceive rebuilds the instance fields before using them.
 */
package com.melsavik.caller.name.announcer.broadcast;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.melsavik.caller.name.announcer.R;
import com.melsavik.caller.name.announcer.Utils.AppDefaultValues;
import com.melsavik.caller.name.announcer.Utils.Feature;
import com.melsavik.caller.name.announcer.Utils.Shared;
import com.melsavik.caller.name.announcer.database.DBHandler;
import com.melsavik.caller.name.announcer.model.DateTimeModel;
import com.melsavik.caller.name.announcer.services.CallServices;
import com.melsavik.caller.name.announcer.services.Camera2BlinkFlashService;
import com.melsavik.caller.name.announcer.services.CameraBlinkFlashServices;
import com.melsavik.caller.name.announcer.services.SMSServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CallReceiver extends BroadcastReceiver {

    /**
     * Static, so the value survives between broadcasts; it is set on RINGING when contacts may be
     * read and cleared to "" for unrecognized states.
     */
    public static String callerName = "Unknown";

    Boolean call_is_active;
    /**
     * Reset to 1 at the start of every broadcast; nothing else in this class reads it.
     */
    static int countRepeatSpeakingName = 1;

    SimpleDateFormat currentFormatTime;
    private String formattedTime;
    private SimpleDateFormat myFormatDate;
    private String completeCurrentDate;
    Intent service_intent;
    Context mContext;
    private AudioManager audioManager;
    private SharedPreferences.Editor prefEditor;
    private SharedPreferences sharedPref;
    private DBHandler dbHandler;

    private List<ActivityManager.RunningServiceInfo> serviceInfos;
    /**
     * Starts false and is set only by dateTimeComparison.
     */
    private boolean inDoNotDisturbPeriod = false;

    Intent smsServices;

    /**
     * Fields and service intents are rebuilt first, then the do-not-disturb check runs, then the
     * state string picks one branch: RINGING, IDLE, OFFHOOK, the outgoing-call action, or anything
     * else.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        sharedPref = mContext.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
        service_intent = new Intent(mContext, CallServices.class);
        smsServices = new Intent(mContext, SMSServices.class);

        dbHandler = new DBHandler(mContext);

        countRepeatSpeakingName = 1;
        String state;
        if (null != intent.getExtras())
            state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
        else
            state = "";
        // An outgoing call carries no state extra: its action stands for the state.
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction()))
            state = intent.getAction();

        // Null when the broadcast carries no number, for instance on an outgoing call; the contact
        // lookup below is then skipped.
        String incomingCallNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

        // Must run before the ringing branch, since it sets inDoNotDisturbPeriod, which gates the
        // flash.
        dateTimeComparison();

        // A null state, meaning extras without EXTRA_STATE, ends handling here, after the
        // do-not-disturb check has already run.
        if (null == state) {
            return;
        }

        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (null != incomingCallNumber) {
                // Without contacts permission, callerName keeps whatever value an earlier
                // broadcast left.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    callerName = getContactName(incomingCallNumber);
                }
            }
            // startCallService and the outgoing-call branch set call_is_active, and IDLE clears
            // it. While it is true the whole ringing branch is skipped, both the announcement and
            // the flash.
            call_is_active = Shared.getInstance().getBooleanValueFromPreference(mContext.getResources()
                    .getString(R.string.call_is_active), false, mContext);

            if (!call_is_active) {

                // Both toggles default to on and gate only the flash below, not the announcement.
                boolean callAnnouncerEnable = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_power_key), true, context);

                boolean call_mode_enable = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_call_mode_key), true, context);

                // Gates only the spoken announcement; the flash checks further down run
                // regardless.
                boolean callEnabled = sharedPref.getBoolean("call", true);

                // CALL_STATUS false means no call is off-hook, so the ringer mode decides the
                // announcement: silent and vibrate announce only when opted in, while normal
                // always does. sound_off and do_not_lower_volume record whether the ringer is
                // muted; for example, in vibrate mode with the option on, both become true.
                if (!getCallStatus(context) && callEnabled) {
                    switch (audioManager.getRingerMode()) {
                        case AudioManager.RINGER_MODE_SILENT:// silent mode
                            boolean announcewhileSilentMode = sharedPref.getBoolean("AnnouncewhileSilentMode", false);
                            if (announcewhileSilentMode) {
                                prefEditor = mContext.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE).edit();
                                prefEditor.putBoolean("sound_off", true);
                                prefEditor.commit();
                                Shared.getInstance().saveBooleanToPreferences(mContext.getResources().getString(R.string.do_not_lower_volume_pref), true, mContext);
                                startCallService(context);
                            }
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                            boolean announcewhileVibrationMode = sharedPref.getBoolean("AnnouncewhileVibrationMode", false);
                            if (announcewhileVibrationMode) {
                                prefEditor = mContext.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE).edit();
                                prefEditor.putBoolean("sound_off", true);
                                prefEditor.commit();
                                Shared.getInstance().saveBooleanToPreferences(mContext.getResources().getString(R.string.do_not_lower_volume_pref), true, mContext);
                                startCallService(context);
                            }
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            prefEditor = mContext.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE).edit();
                            prefEditor.putBoolean("sound_off", false);
                            prefEditor.commit();
                            Shared.getInstance().saveBooleanToPreferences(mContext.getResources().getString(R.string.do_not_lower_volume_pref), false, mContext);
                            startCallService(context);//Speak
                            break;
                    }
                } else {
                    // Also reached when callEnabled is false and no call is active, in which case
                    // nothing starts. With a call already off-hook, a second incoming call is
                    // announced only if announceWhenCallReceived is set.
                    if (getCallStatus(context)) {
                        boolean speakIncomingCall = sharedPref.getBoolean("announceWhenCallReceived", false);
                        if (speakIncomingCall) {
                            startCallService(context);
                        }
                    }
                }

                // The flash needs all of these: both toggles on, battery strictly above the
                // threshold, the screen state allowed, the ringer-mode toggle on, and the current
                // time outside every stored period.
                if (callAnnouncerEnable && call_mode_enable) {
                    if (AppDefaultValues.getInstance().isBatteryAvailable(context)) {
                        if (isScreenStateAllowed(context)) {
                            if (RingingMode(context)) {
                                // Flash only outside the stored do-not-disturb periods
                                if (!inDoNotDisturbPeriod) {

                                    // The two startFlashBlinkService calls take their arguments in
                                    // different orders. The Camera2 path also needs the PHONE
                                    // permission set to be granted, or no flash starts.
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                        Shared.getInstance().startFlashBlinkService(Feature.CALL.name(), context, CameraBlinkFlashServices.class.getSimpleName());
                                    } else {
                                        if (Shared.getInstance().hasPermissionsGranted(Shared.getInstance().PHONE, mContext)) {
                                            Shared.getInstance().startFlashBlinkService(context, Camera2BlinkFlashService.class.getSimpleName(), Feature.CALL.name());
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }


        } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            // The call has ended: CALL_STATUS and call_is_active go false, so the next RINGING is
            // treated as a fresh call.
            stopCallService(mContext);
            setCallStatus(false, context);
            setCallStatus(false, context);
            Shared.getInstance().saveBooleanToPreferences(context.getString(R.string.pref_call_off_key), true, context);
            Shared.getInstance().saveBooleanToPreferences(mContext.getResources().getString(R.string.call_is_active), false, mContext);

            // Re-read right after the save, so it holds false.
            call_is_active = Shared.getInstance().getBooleanValueFromPreference(mContext.getResources()
                    .getString(R.string.call_is_active), false, mContext);

            // Same cutoff as the start: API 23 and below run the legacy camera service.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                Shared.getInstance().stopFlashBlinkService(context, CameraBlinkFlashServices.class.getSimpleName());
            } else {
                Shared.getInstance().stopCamera2FlashBlinkService(mContext, Camera2BlinkFlashService.class.getSimpleName());
            }

        } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            // The call was answered: the announcement and flash stop, and CALL_STATUS true sends a
            // later incoming call to the announceWhenCallReceived check.
            stopCallService(mContext);
            // Written twice with the same value, as on IDLE; CALL_STATUS stays true while
            // off-hook.
            setCallStatus(true, context);
            setCallStatus(true, context);
            Shared.getInstance().saveBooleanToPreferences(context.getString(R.string.pref_call_off_key), true, context);

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                Shared.getInstance().stopFlashBlinkService(context, CameraBlinkFlashServices.class.getSimpleName());
            } else {
                Shared.getInstance().stopCamera2FlashBlinkService(mContext, Camera2BlinkFlashService.class.getSimpleName());
            }

        } else if (state.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {

            // Marks a call as in progress, so RINGING broadcasts skip announcing and flashing
            // until IDLE clears the flag.
            Shared.getInstance().saveBooleanToPreferences(mContext.getString(R.string.call_is_active), true, mContext);
        } else {
            // Any unrecognized state, including the empty one, clears the name and stops the
            // announcer.
            callerName = "";
            stopCallService(mContext);
        }
    }

    private boolean isScreenStateAllowed(Context context) {
        // A locked keyguard always allows the flash; when unlocked, the flash is refused if
        // SCREEN_OFF_ON is true. The RingingMode calls here ignore the result and keep only its
        // side effect of writing pref_call_off_key false.
        boolean isFlashOnScreenOn = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.SCREEN_OFF_ON), false, context);
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (myKM.inKeyguardRestrictedInputMode()) {
            RingingMode(context);
            return true;
        } else {
            if (isFlashOnScreenOn) {
                return false;
            }
            RingingMode(context);
            return true;
        }

    }

    /**
     * Sets inDoNotDisturbPeriod to true when now falls inside any stored range, and stops at the
     * first match.
     */
    private void dateTimeComparison() {
        // The current time is formatted with "h:mm a" and parsed back with "yyyy-MM-dd hh:mm a",
        // which drops seconds. Both differences are therefore whole minutes, and the start minute
        // itself counts as inside because its difference is 0. Stored rows must use these same
        // patterns to parse.
        currentFormatTime = new SimpleDateFormat("h:mm a");
        myFormatDate = new SimpleDateFormat("yyyy-MM-dd");
        List<DateTimeModel> periods;
        Calendar c = Calendar.getInstance();

        periods = dbHandler.getAllRows();
        for (DateTimeModel listItem : periods) {

            String timeFrom = listItem.getTimeFrom();
            String timeTo = listItem.getTimeTo();
            String dateFrom = listItem.getDateFrom();
            String dateTo = listItem.getDateTo();
            formattedTime = currentFormatTime.format(c.getTime());


            Calendar mCalendar = Calendar.getInstance();
            completeCurrentDate = myFormatDate.format(mCalendar.getTime());

            try {
                Date currentDate = myFormatDate.parse(completeCurrentDate);
                Date dateFromTxt = myFormatDate.parse(dateFrom);
                Date dateToTxt = myFormatDate.parse(dateTo);

                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
                Date rangeStart = formatter.parse(dateFrom + " " + timeFrom);
                Date rangeEnd = formatter.parse(dateTo + " " + timeTo);
                Date currentTime = formatter.parse(completeCurrentDate + " " + formattedTime);

                // Worked example: a range starting on day D at 10:00 PM and ending on day D+1 at
                // 6:00 AM, with now at D 11:30 PM, gives 90 and 390 minutes; both are
                // non-negative, so the period matches.
                long difference = currentTime.getTime() - rangeStart.getTime();


                long differenceTwo = rangeEnd.getTime() - currentTime.getTime();

                int differenceMinuteFrom = (int) (difference / (60 * 1000));

                System.out.println("Difference: From Current: " + differenceMinuteFrom);

                int differenceMinuteTo = (int) (differenceTwo / (60 * 1000));
                System.out.println("Difference: Current To: " + differenceMinuteTo);


                // Today must be the start day and no later than the end day, or after the start
                // day and no later than the end day.
                if ((currentDate.equals(dateFromTxt) && (currentDate.equals(dateToTxt) || currentDate.before(dateToTxt))) ||
                        dateFromTxt.before(currentDate) && !currentDate.after(dateToTxt)) {


                    // The minute checks use full timestamps, not a daily window, so a range from D
                    // 9:00 PM to D+2 7:00 AM also covers all of day D+1.
                    if (differenceMinuteFrom >= 0 && differenceMinuteTo >= 0) {
                        inDoNotDisturbPeriod = true;
                        System.out.println("True");
                        break;

                    } else {
                        // A row whose dates include today but whose times miss leaves the flag
                        // false, and the loop moves on to the next row.
                        inDoNotDisturbPeriod = false;
                    }
                }

                if (inDoNotDisturbPeriod) {
                    break;
                }


            } catch (ParseException e) {
                // A row that fails to parse is skipped, and the loop continues with the remaining
                // rows.
                e.printStackTrace();
            }

        }
    }

    private boolean RingingMode(Context context) {
        // Reads through mContext, so onReceive must set it first. Each ringer mode has its own
        // toggle, which defaults to on; when it is on, pref_call_off_key is written false and true
        // is returned. Unknown modes return false.
        AudioManager ringerAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        switch (ringerAudioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT://Ringer Silent
                if (Shared.getInstance().getBooleanValueFromPreference(mContext.getString(R.string.pref_silent_key), true, mContext)) {
                    Shared.getInstance().saveBooleanToPreferences(mContext.getString(R.string.pref_call_off_key), false, mContext);
                    return true;
                }
                return false;
            case AudioManager.RINGER_MODE_VIBRATE://Ringer vibrate
                if (Shared.getInstance().getBooleanValueFromPreference(mContext.getString(R.string.pref_vibrate_key), true, mContext)) {
                    Shared.getInstance().saveBooleanToPreferences(mContext.getString(R.string.pref_call_off_key), false, mContext);
                    return true;
                }
                return false;

            case AudioManager.RINGER_MODE_NORMAL://Ringer Normal
                if (Shared.getInstance().getBooleanValueFromPreference(mContext.getString(R.string.pref_normal_mode_key), true, mContext)) {
                    Shared.getInstance().saveBooleanToPreferences(mContext.getString(R.string.pref_call_off_key), false, mContext);
                    return true;
                }
                return false;

        }
        return false;
    }

    private boolean getCallStatus(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
        // Defaults to false when never written, so with no stored value the phone is treated as
        // idle.
        return sharedPreferences.getBoolean("CALL_STATUS", false);
    }

    private void setCallStatus(boolean isCallActive, Context context) {
        // commit() writes synchronously, so a getCallStatus call right after sees the new value.
        prefEditor = context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE).edit();
        prefEditor.putBoolean("CALL_STATUS", isCallActive);
        prefEditor.commit();
    }


    /**
     * Checks whether CallServices is running, matched by its fully qualified class name; any
     * lookup failure counts as not running.
     */
    public boolean isCallServiceRunning(Context context) {
        ActivityManager manager;
        try {
            manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every entry the system will report.
            serviceInfos = manager.getRunningServices(Integer.MAX_VALUE);

            for (ActivityManager.RunningServiceInfo serviceInfo : serviceInfos) {
                if (CallServices.class.getName().equals(serviceInfo.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Does nothing if CallServices is already running. Otherwise it sets call_is_active first, so
     * further RINGING broadcasts skip the ringing branch until IDLE. From API 26 it uses
     * startForegroundService, which requires the service to call startForeground soon after; on
     * earlier versions an IllegalArgumentException from startService is swallowed.
     */
    public void startCallService(Context context) {

        if (!isCallServiceRunning(context)) {
            Shared.getInstance().saveBooleanToPreferences(context.getResources()
                    .getString(R.string.call_is_active), true, context);

            call_is_active = Shared.getInstance().getBooleanValueFromPreference(context.getResources()
                    .getString(R.string.call_is_active), false, context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, CallServices.class));
            } else {
                try {
                    context.startService(new Intent(context, CallServices.class));
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
    }


    /**
     * Stops CallServices only when the running-service check finds it.
     */
    public void stopCallService(Context context) {
        if (isCallServiceRunning(context)) {
            context.stopService(new Intent(context, CallServices.class));
        }
    }


    /**
     * Looks up the number through PhoneLookup's filter URI and returns the first row's display
     * name. No match, a null cursor or any exception leaves the result as "Unknown".
     */
    public String getContactName(String phoneNo) {
        String[] projection = new String[]{ContactsContract.Data.DISPLAY_NAME};
        String name = "Unknown";
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(phoneNo));
            Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            }
            cursor.close();
        } catch (RuntimeException runtimeException) {
            // lookup failures fall back to "Unknown"
        } catch (Exception e) {
        }
        return name;
    }
}
