/*
 * Shows the preference screen built from R.xml.preferences and copies the stored "ringtone",
 * "notification" and "alarm" URI strings into the system's actual default sounds of the matching
 * types. onResume and onPause run the same three steps, so a sound picked while the screen is open
 * is applied when the user leaves it and again on return. Each type is written only when its key
 * exists in the default shared preferences.
 */
package com.melsavik.caller.name.announcer.preferences;

import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.melsavik.caller.name.announcer.R;

public class EditPreferences extends PreferenceActivity {
    /**
     * The suppression covers addPreferencesFromResource, which PreferenceActivity marks
     * deprecated.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            // A missing key (nothing picked yet) leaves that system default as it is; the catch
            // below swallows any failure.
            Uri uri = Uri.parse(prefs.getString("ringtone", "<unset>"));
            // The URI is parsed before the key is checked, so the "<unset>" fallback is parsed but
            // never passed on.
            if (prefs.contains("ringtone"))
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),
                        RingtoneManager.TYPE_RINGTONE, uri);

            // All three updates share one try, so a failure on an earlier type also skips the
            // later ones.
            uri = Uri.parse(prefs.getString("notification", "<unset>"));
            if (prefs.contains("notification"))
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),
                        RingtoneManager.TYPE_NOTIFICATION, uri);

            uri = Uri.parse(prefs.getString("alarm", "<unset>"));
            if (prefs.contains("alarm"))
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),
                        RingtoneManager.TYPE_ALARM, uri);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Same steps as onResume; running them on pause applies a pick made during this visit as
        // soon as the screen is left.
        try {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(this);
            Uri uri = Uri.parse(prefs.getString("ringtone", "<unset>"));
            if (prefs.contains("ringtone"))
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),
                        RingtoneManager.TYPE_RINGTONE, uri);

            uri = Uri.parse(prefs.getString("notification", "<unset>"));
            if (prefs.contains("notification"))
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),
                        RingtoneManager.TYPE_NOTIFICATION, uri);

            uri = Uri.parse(prefs.getString("alarm", "<unset>"));
            if (prefs.contains("alarm"))
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_ALARM, uri);
        } catch (Exception e) {
        }
    }

}
