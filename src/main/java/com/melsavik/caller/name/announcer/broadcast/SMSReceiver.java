/*
 * Handles an incoming SMS broadcast by rebuilding the text from its PDUs and resolving the sender
 * to a contact name. Both results go into static fields here and on SMSServices. Preferences, a
 * battery check, the screen state and the ringer mode then decide whether a flash-blink service
 * starts and whether SMSServices is restarted to announce the message. onReceive must set mContext
 * before getContactName or RingingMode runs, because both read that field instead of their
 * parameter.
 */
package com.melsavik.caller.name.announcer.broadcast;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.melsavik.caller.name.announcer.R;
import com.melsavik.caller.name.announcer.Utils.AppDefaultValues;
import com.melsavik.caller.name.announcer.Utils.Feature;
import com.melsavik.caller.name.announcer.Utils.Shared;
import com.melsavik.caller.name.announcer.services.CallServices;
import com.melsavik.caller.name.announcer.services.Camera2BlinkFlashService;
import com.melsavik.caller.name.announcer.services.CameraBlinkFlashServices;
import com.melsavik.caller.name.announcer.services.SMSServices;

public class SMSReceiver extends BroadcastReceiver {
    final SmsManager sms = SmsManager.getDefault();
    Context mContext;
    private SharedPreferences sharedPref;
    /**
     * Holds the full body of the latest SMS. All parts of a long message are appended here, and
     * the field is shared by every instance.
     */
    public static String message = "";
    AudioManager am;
    /**
     * Holds the contact display name, or "Unknown" when no contact matches, not the raw number.
     */
    public static String senderNum;
    Intent callServices, smsServices;

    @Override
    public void onReceive(Context context, Intent intent) {
        callServices = new Intent(context, CallServices.class);
        smsServices = new Intent(context, SMSServices.class);
        // Must be set before getContactName and RingingMode are called, since both use mContext.
        mContext = context;
        final Bundle bundle = intent.getExtras();
        sharedPref = context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
        intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
        try {

            if (bundle != null) {

                // One raw PDU per part of a long message. If this extra is missing, the length
                // access below throws and the catch at the end swallows it.
                final Object[] pdusObj = (Object[]) bundle.get("pdus");

                SmsMessage[] messages = new SmsMessage[pdusObj.length];
                // Reset because the static field keeps its value across broadcasts; without this,
                // the previous text would be prepended.
                message = "";
                for (int i = 0; i < messages.length; i++) {
                    // From API 23, the bundle's "format" extra goes to the two-argument
                    // createFromPdu so each PDU is parsed in the matching format.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String format = bundle.getString("format");
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i], format);
                    } else {
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                    }

                    // Only the first part's address is looked up, so there is one contact query
                    // per broadcast.
                    if (i == 0) {
                        senderNum = getContactName(messages[i].getDisplayOriginatingAddress());
                    }
                    // Parts are joined in PDU order with no separator, e.g. "Hello " + "there"
                    // gives "Hello there".
                    message += messages[i].getDisplayMessageBody();
                }
                // SMSServices gets the trimmed text, while this class's message field keeps the
                // untrimmed concatenation.
                SMSServices.mtitle = senderNum;
                SMSServices.message = message.trim();


                boolean isAppOn = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_power_key), true, context);
                boolean isSmsFlashOn = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_sms_key), true, context);
                boolean isSMSOnOFF = sharedPref.getBoolean("sms", true);
                boolean isSmsFlashOnOFF = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_sms_key), true, context);

                // Flash needs the app and SMS flash enabled, a battery check passing and
                // isScreenStateAllowed true; RingingMode then decides per ringer mode.
                if (isAppOn && isSmsFlashOn && AppDefaultValues.getInstance().isBatteryAvailable(context) && isScreenStateAllowed(context)) {
                    if (isSmsFlashOnOFF) {
                        if (RingingMode(context)) {
                            // Up to and including API 23 the older camera flash service is used.
                            // Above that, Camera2BlinkFlashService starts only when the SMS
                            // permissions are granted.
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                Shared.getInstance().startFlashBlinkService(Feature.SMS.name(), context, CameraBlinkFlashServices.class.getSimpleName());
                            } else {
                                if (Shared.getInstance().hasPermissionsGranted(Shared.getInstance().SMS, context)) {
                                    Shared.getInstance().startFlashBlinkService(context, Camera2BlinkFlashService.class.getSimpleName(), Feature.SMS.name());
                                }
                            }
                        }
                    }
                }

                //////////////////////////////////// SMS VOICE


                if (isSMSOnOFF) {
                    // In normal mode the announcement always restarts. In silent or vibrate mode
                    // it restarts only if the matching opt-in preference is true, and both default
                    // to false. Other modes do nothing.
                    switch (am.getRingerMode()) {
                        case AudioManager.RINGER_MODE_SILENT:
                            if (sharedPref.getBoolean("AnnouncewhileSilentModesms", false)) {
                                // Stopping first means a running SMSServices is torn down, so the
                                // start creates a fresh instance for the new message.
                                context.stopService(new Intent(context, SMSServices.class));
                                context.startService(new Intent(context, SMSServices.class));
                            }
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                            if (sharedPref.getBoolean("AnnouncewhileVibrationModesms", false)) {
                                context.stopService(new Intent(context, SMSServices.class));
                                context.startService(new Intent(context, SMSServices.class));
                            }
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            context.stopService(new Intent(context, SMSServices.class));
                            context.startService(new Intent(context, SMSServices.class));
                            break;
                    }
                }

                ////////////////////////////////////////////// SMS VOICE END

            }

        } catch (Exception e) {
            // Any failure, such as missing PDUs or a failed contact query, is only printed, so
            // neither flash nor voice runs for this SMS.
            e.printStackTrace();
        }
    }

    /**
     * Returns false only when the keyguard is not restricting input and the SCREEN_OFF_ON
     * preference (default false) is true; otherwise it returns true. The RingingMode calls add
     * nothing to the return value, but they can save pref_call_off_key as false.
     */
    private boolean isScreenStateAllowed(Context context) {

        boolean isScreenON = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.SCREEN_OFF_ON), false, context);
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (myKM.inKeyguardRestrictedInputMode()) {
            //it is locked

            RingingMode(context);
        } else {
            //it is not locked
            if (isScreenON) {
                return false;
            }
            RingingMode(context);
        }
        return true;

    }

    /**
     * Maps the current ringer mode to its own preference: silent defaults to true, vibrate to
     * false, normal to true. When that preference is true it also stores pref_call_off_key as
     * false and returns true. Unknown modes return false. The parameter is ignored and mContext is
     * used.
     */
    private boolean RingingMode(Context context) {
        int ringingMode = ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
        switch (ringingMode) {
            case AudioManager.RINGER_MODE_SILENT:
                boolean isSilentOn = Shared.getInstance().getBooleanValueFromPreference(mContext.getString(R.string.pref_silent_key), true, mContext);
                if (isSilentOn) {
                    Shared.getInstance().saveBooleanToPreferences(mContext.getString(R.string.pref_call_off_key), false, mContext);
                    return true;
                } else {
                    return false;
                }
            case AudioManager.RINGER_MODE_VIBRATE:
                boolean isVibrateOn = Shared.getInstance().getBooleanValueFromPreference(mContext.getString(R.string.pref_vibrate_key), false, mContext);
                if (isVibrateOn) {
                    Shared.getInstance().saveBooleanToPreferences(mContext.getString(R.string.pref_call_off_key), false, mContext);
                    return true;
                } else {
                    return false;
                }
            case AudioManager.RINGER_MODE_NORMAL:
                boolean isCallOn = Shared.getInstance().getBooleanValueFromPreference(mContext.getString(R.string.pref_normal_mode_key), true, mContext);
                if (isCallOn) {
                    Shared.getInstance().saveBooleanToPreferences(mContext.getString(R.string.pref_call_off_key), false, mContext);
                    return true;
                } else {
                    return false;
                }
            default:
                return false;
        }
    }

    /**
     * Looks the number up through ContactsContract.PhoneLookup, URI-encoding it first, and returns
     * the first match's display name. For a number with no contact, the result is "Unknown".
     */
    public String getContactName(final String phoneNumber) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

        String projection[] = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};

        String contactName = "Unknown";
        Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null);

        // When several contacts match, only the first row's name is used.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }
        cursor.close();

        return contactName;
    }

}
