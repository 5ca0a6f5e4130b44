/*
 * Announces an incoming SMS aloud with text-to-speech, as a short-lived Android service. onCreate
 * posts a notification (a foreground one on Android O and later), loads the announcement phrases,
 * and starts the speech engine, a settings observer and a shake listener. Once the engine calls
 * onInit, the language is checked and set, and speakOut runs on a background executor if either
 * SMS switch is on. speakOut reads the static sender and message fields and speaks with utterance
 * id mId. A finished utterance, an unannounced unknown sender, or an enabled shake cancels the
 * notification and calls stopSelf; onDestroy then releases the engine, observer and sensor
 * listener.
 */
package com.melsavik.caller.name.announcer.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.melsavik.caller.name.announcer.R;
import com.melsavik.caller.name.announcer.StopSmsSpeakingServices;
import com.melsavik.caller.name.announcer.Utils.Shared;
import com.melsavik.caller.name.announcer.listener.Shake;
import com.melsavik.caller.name.announcer.listener.VolumeDetecor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SMSServices extends Service implements  TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener ,Shake.Listener{

    private TextToSpeech textToSpeech;
    private Context mContext;
    private SharedPreferences sharedPreferences;
    /**
     * Read by speakOut when it runs, so the value held when the engine finishes initializing is
     * what gets spoken.
     */
    public static String message = "";
    /**
     * Sender label; it is compared case-insensitively with "Unknown", and each '-' becomes a space
     * before speaking.
     */
    public static String mtitle = "";
    /**
     * Shared id: the utterance id of every speak call (as the string "111"), the pre-O
     * notification id, and the request code of the notification's PendingIntent.
     */
    public int mId = 111;
    /**
     * Read once in onCreate, so later changes to these preferences only reach a new instance; the
     * sms and smsContent switches are read again on each use.
     */
    String Specific_name_4_unknow, Before_announcnmnt_pref, After_announcment_pref;
    Boolean Announce_unknow_pref_switch_sms;
    /**
     * Static and assigned in getNotificationBar; the completion, error and shake paths all use it
     * to cancel notification mId.
     */
    public static NotificationManager mNotificationManager;
    private VolumeDetecor volumeDetecor;
    private Shake mShake;

    /**
     * Id passed to startForeground on Android O and later, separate from mId.
     */
    int notificationId = 1;
    String channelId = "channel-01";
    String channelName = "Channel Name";


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only through being started
        // and its own callbacks.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not recreated after the service is killed: the static fields it speaks would be empty
        // then. The intent passed in is not read, so all input comes from the static fields and
        // preferences.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Called before anything else in onCreate so the notification, and on O the foreground
        // state, exist before the engine starts; it also sets mNotificationManager.
        getNotificationBar();

        mContext = this;
        sharedPreferences = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);
        Before_announcnmnt_pref = sharedPreferences.getString("Before_announcment_pref_sms", "You have a message from !");
        After_announcment_pref = sharedPreferences.getString("After_announcment_pref_sms", "! and the message is ");
        Specific_name_4_unknow = sharedPreferences.getString("Specific_name_4_unknown_sms", "an unknown ");
        Announce_unknow_pref_switch_sms = sharedPreferences.getBoolean("Announce_unknow_pref_switch_sms", true);
        // The second argument registers onInit as the init callback, which the engine calls later;
        // the preferences above must already be loaded because onInit and speakOut use them.
        textToSpeech = new TextToSpeech(this, this);


        // Observer callbacks are delivered through this Handler, on the looper of the thread
        // running onCreate; the observer watches all of Settings.System including descendants and
        // is unregistered in onDestroy.
        volumeDetecor = new VolumeDetecor(SMSServices.this, new Handler());
        mContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true,
                volumeDetecor);


        //Sensor service to handle shake function
        SensorManager mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The anonymous override of hearShake has an empty body. What this service does on a shake
        // is in its own hearShake method. It is stopped in onDestroy.
        mShake = new Shake(SMSServices.this) {
            @Override
            public void hearShake() {
            }
        };
        mShake.start(mSensorManager);
    }


    @Override
    public void onInit(int i) {
        try {
            // Only SUCCESS leads to speech; ERROR is just logged and the service stays up.
            if (i == TextToSpeech.SUCCESS) {

                // API 16 and later get a progress listener; API 15 and below use
                // onUtteranceCompleted, which does the same cancel and stop.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String utteranceId) {
                            Log.e("onStart", " text to speech started");
                        }

                        @Override
                        public void onDone(String utteranceId) {
                            Log.e("onDone", " text to speech onDone");
                            try {
                                // Every speak call in speakOut tags its utterance with mId, so
                                // this matches, e.g. "111" equals "" + 111; the catch also covers
                                // a null manager.
                                if (utteranceId.equals("" + mId)) {
                                    mNotificationManager.cancel(mId);
                                    Log.d("testing", utteranceId);
                                }
                            } catch (Exception e) {
                                //Nothing
                            }

                            // Runs whether or not the id matched, so the first finished utterance
                            // ends the service.
                            stopSelf();
                        }

                        @Override
                        @Deprecated
                        public void onError(String utteranceId) {
                            Log.e("onError", " text to speech onError");
                            // An engine error ends the service the same way a finished utterance
                            // does.
                            mNotificationManager.cancel(mId);
                            stopSelf();
                        }
                    });
                } else {
                    textToSpeech.setOnUtteranceCompletedListener(this);
                }

                // The language code comes from preference key1; the same string is sent in the
                // install request below.
                Locale language = new Locale(sharedPreferences.getString("key1", "eng"));



                // Any result other than LANG_AVAILABLE opens the engine's voice-data installer;
                // this method does not wait for it and goes on to setLanguage.
                if (textToSpeech.isLanguageAvailable(language) != TextToSpeech.LANG_AVAILABLE) {


                    Intent installIntent = new Intent();
                    installIntent.setAction(
                            TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    // Needed because the activity is started from a Service context rather than an
                    // Activity.
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ArrayList<String> lang_arrays = new ArrayList<>();

                    lang_arrays.add(sharedPreferences.getString("key1", "eng"));

                    installIntent.putStringArrayListExtra(TextToSpeech.Engine.EXTRA_CHECK_VOICE_DATA_FOR, lang_arrays);
                    startActivity(installIntent);
                }

                int result;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {

                    result = textToSpeech.setLanguage(language);
                } else {

                    result = textToSpeech.setLanguage(language);

                }
                // With missing or unsupported data nothing is spoken, and this path does not call
                // stopSelf.
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.i("Language: ", "Language is not Available");
                } else {
                    // Defaults are sms true and smsContent false, so with no saved settings only
                    // the sender is announced; with both false no task runs.
                    boolean sms_enable = sharedPreferences.getBoolean("smsContent", false);
                    boolean sigle_sms_enable = sharedPreferences.getBoolean("sms", true);
                    if (sigle_sms_enable || sms_enable) {
                        // THREAD_POOL_EXECUTOR lets the task run at once instead of waiting on the
                        // default serial executor.
                        new SpeakTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }


                }


            } else if (i == TextToSpeech.ERROR) {
                Log.i("Not Initialize: ", "Text-To-Speech engine");
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed, so onInit never rethrows.
            e.printStackTrace();
        }
    }

    private void speakOut() {
        try {
            HashMap<String, String> myHashAlarm = new HashMap<String, String>();
            // This is the params-map form of speak; the id set here is what onDone and
            // onUtteranceCompleted receive.
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "" + mId);


            // The sender-only block and the sender-plus-body block are independent; when both
            // switches are on, the second speak uses QUEUE_FLUSH and drops or interrupts the
            // first, so only the full text is heard.
            boolean sigle_sms_enable = sharedPreferences.getBoolean("sms", true);
            if (sigle_sms_enable) {
                String sender = mtitle;

                // A null mtitle would throw here and land in the outer catch, with nothing spoken
                // and no stopSelf.
                if (sender.equalsIgnoreCase("Unknown")) {
                    // unknown senders are only announced when the preference is on
                    if (Announce_unknow_pref_switch_sms) {
                        // These rate and pitch values from the service's own preferences are
                        // overwritten a few lines down by the ones read through Shared, so the
                        // latter are used.
                        textToSpeech.setSpeechRate(sharedPreferences.getFloat("rate", 1.0f));
                        textToSpeech.setPitch(sharedPreferences.getFloat("pitch", 1.0f));
                        float rate = Shared.getInstance().getFloatValueFromPreference("rate", 1.0f, mContext);
                        float pitch = Shared.getInstance().getFloatValueFromPreference("pitch", 1.0f, mContext);

                        textToSpeech.setSpeechRate(rate);
                        textToSpeech.setPitch(pitch);
                        // Example with the defaults: "You have a message from !" + "an unknown "
                        // gives "You have a message from !an unknown ".
                        textToSpeech.speak(Before_announcnmnt_pref + Specific_name_4_unknow.replace("-", " "), TextToSpeech.QUEUE_FLUSH, myHashAlarm);
                    } else {
                        // Nothing is spoken, so no onDone would cancel the notification and stop
                        // the service.
                        mNotificationManager.cancel(mId);
                        stopSelf();
                    }
                } else {
                    textToSpeech.setSpeechRate(sharedPreferences.getFloat("rate", 1.0f));
                    textToSpeech.setPitch(sharedPreferences.getFloat("pitch", 1.0f));
                    float rate = Shared.getInstance().getFloatValueFromPreference("rate", 1.0f, mContext);
                    float pitch = Shared.getInstance().getFloatValueFromPreference("pitch", 1.0f, mContext);
                    textToSpeech.setSpeechRate(rate);
                    textToSpeech.setPitch(pitch);
                    // Example: sender "Mom-Cell" becomes "You have a message from !Mom Cell".
                    textToSpeech.speak(Before_announcnmnt_pref + sender.replace("-", " "), TextToSpeech.QUEUE_FLUSH, myHashAlarm);
                }
            }

            boolean sms_enable = sharedPreferences.getBoolean("smsContent", false);
            if (sms_enable) {
                String sender = mtitle;
                String body = message;
                // equalsIgnoreCase also matches "UNKNOWN" or "unknown", the same as in the block
                // above.
                if (sender.equalsIgnoreCase("Unknown")) {
                    if (Announce_unknow_pref_switch_sms) {
                        textToSpeech.setSpeechRate(sharedPreferences.getFloat("rate", 1.0f));
                        textToSpeech.setPitch(sharedPreferences.getFloat("pitch", 1.0f));
                        float rate = Shared.getInstance().getFloatValueFromPreference("rate", 1.0f, mContext);
                        float pitch = Shared.getInstance().getFloatValueFromPreference("pitch", 1.0f, mContext);
                        textToSpeech.setSpeechRate(rate);
                        textToSpeech.setPitch(pitch);
                        textToSpeech.speak(Before_announcnmnt_pref + Specific_name_4_unknow.replace("-", " ") + After_announcment_pref + body, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
                    } else {
                        // Nothing is spoken, so no onDone would cancel the notification and stop
                        // the service.
                        mNotificationManager.cancel(mId);
                        stopSelf();
                    }
                } else {
                    textToSpeech.setSpeechRate(sharedPreferences.getFloat("rate", 1.0f));
                    textToSpeech.setPitch(sharedPreferences.getFloat("pitch", 1.0f));
                    float rate = Shared.getInstance().getFloatValueFromPreference("rate", 1.0f, mContext);
                    float pitch = Shared.getInstance().getFloatValueFromPreference("pitch", 1.0f, mContext);
                    textToSpeech.setSpeechRate(rate);
                    textToSpeech.setPitch(pitch);
                    // Example with the default phrases, sender "Mom-Cell" and body "hi": "You have
                    // a message from !Mom Cell! and the message is hi".
                    textToSpeech.speak(Before_announcnmnt_pref + sender.replace("-", " ") + After_announcment_pref + body, TextToSpeech.QUEUE_FLUSH, myHashAlarm);

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a notification whose tap opens StopSmsSpeakingServices through a back stack from
     * TaskStackBuilder. On O and later it creates a channel and calls startForeground with
     * notificationId; earlier versions post the compat notification under mId. It assigns
     * mNotificationManager, which later cancels depend on.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void getNotificationBar() {


        /*defining notification*/
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(getResources().getString(R.string.announcing))
                        .setContentText(getResources().getString(R.string.remove_tab))
                        .setAutoCancel(true);


        Intent resultIntent = new Intent(this, StopSmsSpeakingServices.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(StopSmsSpeakingServices.class);
        stackBuilder.addNextIntent(resultIntent);
        // Request code mId with FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and
        // replaces its extras instead of making another.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        mId,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // mId allows you to update the notification later on.

        Notification not = mBuilder.build();
        // Only-alert-once keeps updates under the same id from alerting again; auto-cancel removes
        // the notification when tapped. This object is posted only before O.
        not.flags |= Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            // An IMPORTANCE_NONE channel does not show its notifications in the shade; creating a
            // channel whose id already exists keeps its user-set importance.
            NotificationChannel mChannel = new NotificationChannel(
                    channelId, channelName, NotificationManager.IMPORTANCE_NONE);


            mNotificationManager.createNotificationChannel(mChannel);


            Notification notification = new Notification.Builder(getApplicationContext(), channelId)
                    .setContentTitle("Caller Name Announcer")
                    .setContentText(getResources().getString(R.string.remove_tab))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();

            // Reuses the same PendingIntent, so a tap behaves as on the pre-O notification.
            notification.contentIntent = resultPendingIntent;
            startForeground(notificationId, notification);

        }else {
            mNotificationManager.notify(mId, not);
        }

    }

    /**
     * On O and later this delegates to startMyOwnForeground; a NullPointerException falls back to
     * a minimal notification, any other exception is ignored, and below O nothing happens.
     */
    public void getting_orieo_notification() {

        {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startMyOwnForeground();
                }
            } catch (NullPointerException e) {
                Notification notification = new Notification.Builder(getApplicationContext(), "Caller_Name_Announcer")
                        .setContentTitle("Caller Name Announcer")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .build();
                startForeground(1, notification);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Creates a channel with IMPORTANCE_NONE and private lockscreen visibility, using the package
     * name as id and the app name as name, then starts foreground under id 1, the same id
     * getNotificationBar uses on O. Any exception falls back to a bare notification on the literal
     * channel id "Caller_Name_Announcer".
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startMyOwnForeground() {
        try {
            String NOTIFICATION_CHANNEL_ID = getApplicationContext().getPackageName();
            String channelName = getResources().getString(R.string.app_name);
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setOngoing(false)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getResources().getString(R.string.app_name) + " running in backgroundd")
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            startForeground(1, notification);
        } catch (NullPointerException e) {
            Notification notification = new Notification.Builder(getApplicationContext(), "Caller_Name_Announcer")
                    .setContentTitle("Caller Name Announcer")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();
            startForeground(1, notification);
        } catch (Exception e) {
            Notification notification = new Notification.Builder(getApplicationContext(), "Caller_Name_Announcer")
                    .setContentTitle("Caller Name Announcer")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();
            startForeground(1, notification);
        }
    }

    @Override
    public void onDestroy() {
        // Teardown order: sensor listener, then engine, then settings observer, then the
        // superclass.
        mShake.stop();
        // Don't forget to shutdown!
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }

        try {
            // An IllegalStateException here is printed and does not keep super.onDestroy from
            // running.
            mContext.getContentResolver().unregisterContentObserver(volumeDetecor);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }


        super.onDestroy();
    }

    /**
     * Runs speakOut off the main thread; it has no result or progress.
     */
    class SpeakTask extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... params) {
            speakOut();
            return null;
        }
    }

    /**
     * Reached only below API 16, where onInit registers this service as the completed listener; it
     * behaves like onDone.
     */
    @Override
    public void onUtteranceCompleted(String utteranceId) {
        try {
            if (utteranceId.equals("" + mId)) {
                mNotificationManager.cancel(mId);
            }
        } catch (Exception e) {
            //Nothing
        }

        stopSelf();
    }

    @Override
    public void hearShake() {
        // Does nothing unless shake_sms_device is true; its default is false.
        if (sharedPreferences.getBoolean("shake_sms_device", false)) {
            try {
                if (textToSpeech != null) {
                    // Don't forget to shutdown!
                    textToSpeech.stop();
                    // After shutdown no onDone will arrive, so this method cancels and stops the
                    // service itself; onDestroy then calls stop and shutdown again on the same
                    // engine.
                    textToSpeech.shutdown();
                }
                mNotificationManager.cancel(mId);
                stopSelf();
            } catch (NullPointerException e) {
                // A null manager still ends the service.
                stopSelf();
            }
        }
    }
}
