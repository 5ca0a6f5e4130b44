/*
 * A service that speaks the incoming caller's name with text-to-speech, repeats it, and can lower
 * the ring volume while speaking. onCreate reads the announcement settings from the
 * "SpeakCallerName" preferences, builds the TextToSpeech engine with the service as its init
 * listener, and starts shake detection. onInit sets the language and, if call announcing is on,
 * runs SpeakTask, which calls speakOut and then RepeatAnnounce to install a progress listener. On
 * API levels above ICE_CREAM_SANDWICH_MR1, onDone either schedules another SpeakTask after
 * delayAnnouncement ms or stops the service once count passes repeatAnnouncement. The name comes
 * from the static CallReceiver.callerName. The saved ring volume in currentRingVolume is shared by
 * lowerVolume, restoreVolume and onDestroy.
 */
package com.melsavik.caller.name.announcer.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.melsavik.caller.name.announcer.R;
import com.melsavik.caller.name.announcer.Utils.Shared;
import com.melsavik.caller.name.announcer.broadcast.CallReceiver;
import com.melsavik.caller.name.announcer.listener.Shake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CallServices extends Service implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener, Shake.Listener {


    /**
     * Milliseconds slept between the end of one utterance and the next SpeakTask; defaults to
     * 2000.
     */
    int delayAnnouncement;
    /**
     * Set true in onCreate and not changed in this class, so lowerVolume takes the branch that
     * drops the ring volume to 1.
     */
    boolean PauseRingtone;
    /**
     * Text spoken before the name, joined with no separator added; defaults to "Hey!".
     */
    String before_announcnmnt_pref;
    String after_announcment_pref;
    /**
     * Upper bound that onDone compares count against; defaults to 3.
     */
    int repeatAnnouncement;
    /**
     * Starts at 1 and speakOut increments it before speaking, so onDone repeats while count <=
     * repeatAnnouncement. With the default 3: the first speech makes count 2 and repeats, the
     * second makes it 3 and repeats, and the third makes it 4, so onDone stops the service after
     * three announcements.
     */
    int count = 1;
    private Runnable callRunnable;
    private TextToSpeech textToSpeech;
    private SharedPreferences sharedPreferences;
    private Handler handler;
    /**
     * Holds the ring volume saved by lowerVolume so restoreVolume can put it back; it stays -1, and
     * restoreVolume leaves the volume alone, if lowerVolume never ran.
     */
    int currentRingVolume = -1;
    /**
     * Read from "allowVolumeLower" on each speakOut; together with vibration_or_silent_mode it
     * decides whether onDone and onDestroy restore the volume.
     */
    boolean volumeLower;
    boolean vibration_or_silent_mode;
    Context mContext;
    NotificationManager notificationManager;
    Shake shake;
    /**
     * Channel id used only by getting_orieo_notification.
     */
    String CHANNEL_ID = "my_channel_01";

    /**
     * Creates a silent (IMPORTANCE_NONE) channel whose id is the package name and promotes the
     * service to the foreground with notification id 1. Any exception falls back to a bare
     * notification on the "Caller_Name_Announcer" channel, so startForeground is still attempted.
     * It is called from onCreate only on Android O and later, where NotificationChannel exists.
     */
    private void startMyOwnForeground() {
        try {
            String NOTIFICATION_CHANNEL_ID = getApplicationContext().getPackageName();
            String channelName = "Flash Alerts";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setOngoing(true)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getResources().getString(R.string.app_name) + " running in background")
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            startForeground(1, notification);

        }catch (NullPointerException nullPointerException){
                startForeground(1, new Notification.Builder(getApplicationContext(), "Caller_Name_Announcer")
                        .setContentTitle("Caller Name Announcer")
                        .setSmallIcon(R.mipmap.ic_launcher).build());

        }
        catch (Exception e) {
            startForeground(1, new Notification.Builder(getApplicationContext(), "Caller_Name_Announcer")
                    .setContentTitle("Caller Name Announcer")
                    .setSmallIcon(R.mipmap.ic_launcher).build());
        }
    }

    /**
     * On O and later, registers channel CHANNEL_ID at default importance and starts the foreground
     * with id 1 on the "Caller_Name_Announcer" channel. It stores the manager that onDestroy uses
     * to cancel id 1, and other failures are ignored.
     */
    public void getting_orieo_notification() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = getString(R.string.app_name);
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.setDescription("Caller Name Announcer ");
                notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(mChannel);
                startForeground(1, new Notification.Builder(getApplicationContext(), "Caller_Name_Announcer")
                        .setContentTitle("Caller Name Announcer")
                        .setSmallIcon(R.mipmap.ic_launcher).build());
            }
        } catch (NullPointerException nullPointerException) {
            startForeground(1, new Notification.Builder(getApplicationContext(), "Caller_Name_Announcer")
                    .setContentTitle("Caller Name Announcer")
                    .setSmallIcon(R.mipmap.ic_launcher).build());
        } catch (Exception e) {

        }
    }


    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not recreated after the service is killed, when the caller's name would be lost; the
        // announcement itself is driven by onInit, not here.
        return START_NOT_STICKY;
    }

    /**
     * The announcement settings are cached here once, so changes made while the service runs take
     * effect only on the next start.
     */
    @Override
    public void onCreate() {
        mContext = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        }

        // The engine connects asynchronously, so onInit runs only after this constructor returns,
        // by which time sharedPreferences below has been assigned.
        textToSpeech = new TextToSpeech(this, this);
        PauseRingtone = true;
        sharedPreferences = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);
        delayAnnouncement = sharedPreferences.getInt("DelayInMilliSeconds", 2000);
        repeatAnnouncement = sharedPreferences.getInt("RepeatSpeakCount", 3);
        before_announcnmnt_pref = sharedPreferences.getString("Before_announcment_pref", "Hey!");
        after_announcment_pref = sharedPreferences.getString("After_announcment_pref", "is calling you");
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // hearShake on this anonymous Shake is empty; the listener is the service itself, whose
        // hearShake can stop it. It is stopped in onDestroy.
        shake = new Shake(this) {
            @Override
            public void hearShake() {
            }
        };
        // Shake reports to this service's hearShake, which may stop the service; onDestroy stops
        // the detector.
        shake.start(sensorManager);

    }


    /**
     * Runs once the engine has connected. On success it applies the language stored under "key1"
     * (default "eng"), and if that language isn't available it first opens the system screen for
     * installing voice data. It then starts the announcement unless setLanguage reports missing
     * data or an unsupported language, in which case nothing is spoken.
     */
    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {
                Locale locale = new Locale(sharedPreferences.getString("key1", "eng"));
                int result = 0;
                if (textToSpeech.isLanguageAvailable(locale) != TextToSpeech.LANG_AVAILABLE) {
                    Intent intent = new Intent();
                    intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ArrayList<String> lang = new ArrayList<>();
                    lang.add(sharedPreferences.getString("key1", "eng"));
                    intent.putStringArrayListExtra(TextToSpeech.Engine.EXTRA_CHECK_VOICE_DATA_FOR, lang);
                    startActivity(intent);
                }
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    result = textToSpeech.setLanguage(locale);
                } else {
                    result = textToSpeech.setLanguage(locale);
                }
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {

                } else {
                    // When "call" is false nothing is spoken here.
                    boolean callAnnounce = sharedPreferences.getBoolean("call", true);
                    if (callAnnounce) {
                        // SpeakTask also calls RepeatAnnounce after speaking, so each call simply
                        // replaces the listener with one of the same behavior.
                        new SpeakTask().execute();
                        RepeatAnnounce();
                    }
                }
            } else if (status == TextToSpeech.ERROR) {
                Log.e("Engine", "Unable to initialize Text-To-Speech engine");
            }
        } catch (Exception e) {

        }
    }

    /**
     * Stops the service for any utterance id, with none of the count check that onDone applies.
     */
    public void onUtteranceCompleted(String utteranceId) {
        stopSelf();

    }

    /**
     * Runs on an AsyncTask worker thread from SpeakTask. It lowers the ring volume only when
     * "allowVolumeLower" is true, "sound_off" is false and the do-not-lower preference is false.
     * It then speaks the before text, the name and the after text with QUEUE_FLUSH, which drops
     * anything still queued.
     */
    public void speakOut() {
        try {
            // Incremented before anything can fail, so an attempt that throws still counts toward
            // repeatAnnouncement.
            count++;
            // If the name is null, equalsIgnoreCase below throws, the catch only prints the trace,
            // and nothing is spoken.
            String callerName = CallReceiver.callerName;
            HashMap<String, String> myHashAlarm = new HashMap();
            // The speech engine sends onDone and onError only for utterances that carry an
            // utterance id.
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "utteranceID");
            volumeLower = sharedPreferences.getBoolean("allowVolumeLower", false);
            vibration_or_silent_mode = sharedPreferences.getBoolean("sound_off", false);

            // The match ignores case, so "UNKNOWN" also gets the replacement text from
            // "Specific_name_4_unknown".
            if (callerName.equalsIgnoreCase("Unknown")) {
                String unknown = sharedPreferences.getString("Specific_name_4_unknown", "an unknown");
                if (volumeLower) {
                    if (!vibration_or_silent_mode) {
                        if (!Shared.getInstance().getBooleanValueFromPreference(getResources().getString(R.string.do_not_lower_volume_pref), false, mContext)) {
                            lowerVolume();
                        }
                    }
                } else {
                    Log.d("Volumer", "False");
                }
                boolean announceUnknown = sharedPreferences.getBoolean("Announce_unknow_pref", true);
                if (announceUnknown) {

                    // Rate and pitch default to 1, the engine's normal speed and pitch.
                    textToSpeech.setSpeechRate(sharedPreferences.getFloat("rate", 1));
                    textToSpeech.setPitch(sharedPreferences.getFloat("pitch", 1));
                    textToSpeech.speak(before_announcnmnt_pref + unknown + after_announcment_pref, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
                } else {
                    // Nothing is spoken, so no onDone would stop the service; onDestroy restores
                    // the volume.
                    stopSelf();
                }
            } else {
                if (volumeLower) {
                    if (!vibration_or_silent_mode) {
                        if (!Shared.getInstance().getBooleanValueFromPreference(getResources().getString(R.string.do_not_lower_volume_pref), false, mContext)) {
                            lowerVolume();
                        }
                    }
                } else {
                    Log.d("Volumer", "False");
                }
                textToSpeech.setSpeechRate(sharedPreferences.getFloat("rate", 1));
                textToSpeech.setPitch(sharedPreferences.getFloat("pitch", 1));

                // With the defaults and the name Alex, the spoken text is "Hey!Alexis calling
                // you".
                textToSpeech.speak(before_announcnmnt_pref + callerName + after_announcment_pref, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the current ring volume into currentRingVolume, then sets the ring stream to 1 while
     * PauseRingtone is true; the music volume is only printed. Failures are ignored, leaving the
     * volume unchanged.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void lowerVolume() {
        try {
            AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            int current_ring_volume = amanager.getStreamVolume(AudioManager.STREAM_RING);//2
            int current_music_volume = amanager.getStreamVolume(AudioManager.STREAM_MUSIC);//3
            // Overwritten on each call. onDone restores the volume before the next speakOut, so
            // each save reads the restored level rather than the lowered 1.
            currentRingVolume = current_ring_volume;
            System.out.println("Music Volume:" + current_music_volume);

            if (PauseRingtone) {
                amanager.setStreamVolume(AudioManager.STREAM_RING, 1, -100);
            } else {
                amanager.setStreamVolume(AudioManager.STREAM_RING, current_ring_volume, -100);
            }

        } catch (Exception exception) {

        }
    }

    /**
     * Writes currentRingVolume back to the ring stream with no flags, so no volume UI is shown;
     * the -1 sentinel means nothing was saved.
     */
    public void restoreVolume() {
        try {
            AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


            if (currentRingVolume != -1)
                amanager.setStreamVolume(AudioManager.STREAM_RING, currentRingVolume, 0);
        } catch (Exception e) {

        }
    }

    /**
     * Installs the listener only above ICE_CREAM_SANDWICH_MR1. Below that nothing here reacts to
     * finished utterances, so neither repeats nor the stop in onDone happen.
     */
    private void RepeatAnnounce() {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String s) {

                }

                @Override
                public void onDone(String s) {
                    // count was already raised by the speakOut whose utterance just finished; see
                    // the worked example on the count field.
                    if (count <= repeatAnnouncement) {
                        // The delay runs on a new thread, so onDone returns at once instead of
                        // blocking for delayAnnouncement ms.
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                try {
                                    if (volumeLower && !vibration_or_silent_mode) {
                                        // The volume goes back to the saved level during the
                                        // pause, so the phone rings normally between
                                        // announcements, and the next speakOut lowers it again.
                                        restoreVolume();
                                    }
                                    sleep(delayAnnouncement);
                                    new SpeakTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        thread.start();
                    } else {
                        // Stopping the service leads to onDestroy, which restores the volume after
                        // its own delay.
                        mContext.stopService(new Intent(mContext, CallServices.class));
                    }
                }

                @Override
                public void onError(String s) {
                    // Only the volume is restored; the service keeps running and no repeat is
                    // scheduled.
                    restoreVolume();
                }
            });

    }


    /**
     * Stops shake detection, then stops and shuts down the engine so no further callbacks arrive.
     * It cancels notification id 1, throwing into the empty catch if notificationManager was never
     * set. It then restores the volume on a separate thread.
     */
    @Override
    public void onDestroy() {
        shake.stop();
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }

        try {
            notificationManager.cancel(1);
        } catch (Exception e) {

        }
        // The restore waits 3000 ms on its own thread, so onDestroy doesn't block. It uses
        // volumeLower and vibration_or_silent_mode as last read by speakOut; both are false if
        // speakOut never ran, and then nothing is restored.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(3000);
                    if (volumeLower && !vibration_or_silent_mode) {
                        restoreVolume();
                    }


                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs speakOut off the main thread, then reinstalls the progress listener for the utterance
     * just queued.
     */
    class SpeakTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            speakOut();
            RepeatAnnounce();
            return null;
        }
    }

    /**
     * A shake ends the announcement only when "shake_device" is true (default false); stopSelf
     * then leads to onDestroy, which restores the volume.
     */
    @Override
    public void hearShake() {
        boolean stopOnShake = sharedPreferences.getBoolean("shake_device", false);
        if (stopOnShake)
            stopSelf();
    }
}
