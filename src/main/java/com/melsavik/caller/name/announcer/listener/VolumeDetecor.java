/*
 * Watches for content changes and compares the music stream volume with the last level it saw,
 * starting from the level read in the constructor. When the "volumeUpDown" preference (default
 * true) is on, any raise or lower cancels notification 111 and stops both CallServices and
 * SMSServices. A change notification with the same volume does nothing.
 */
package com.melsavik.caller.name.announcer.listener;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import com.melsavik.caller.name.announcer.services.CallServices;
import com.melsavik.caller.name.announcer.services.SMSServices;

public class VolumeDetecor extends ContentObserver {
    Context context;
    int previousVolume;
    public static boolean stopTalking = false;
    private SharedPreferences sharedPreferences;

    public VolumeDetecor(Context c, Handler handler) {
        super(handler);
        context = c;
        sharedPreferences = context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        previousVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        AudioManager audio;
        int currentVolume = 0;
        int delta = 0;
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // A positive delta means the volume was lowered, a negative one that it was raised, and
        // zero means no change. For example, 7 then 5 gives 2.
        delta = previousVolume - currentVolume;


        if (sharedPreferences.getBoolean("volumeUpDown", true)) {

            if (delta > 0) {
                // The baseline moves only inside this preference branch, so while the preference
                // is off, previousVolume keeps its older value.
                previousVolume = currentVolume;
                try {
                    // If SMSServices has not set its static manager, this throws
                    // NullPointerException. The catch lets both stopService calls still run.
                    SMSServices.mNotificationManager.cancel(111);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                context.stopService(new Intent(context, CallServices.class));
                context.stopService(new Intent(context, SMSServices.class));

            } else if (delta < 0) {
                previousVolume = currentVolume;

                try {
                    SMSServices.mNotificationManager.cancel(111);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                context.stopService(new Intent(context, CallServices.class));
                context.stopService(new Intent(context, SMSServices.class));

            }
        }


    }
}
