/*
 * A service that blinks the camera torch a set number of times for a call, SMS, notification, SOS
 * or test alert. onStartCommand reads the alert type from the start intent's extras, chooses
 * flashCount and flashSleep from preferences or AppDefaultValues, and runs FlashTask. FlashTask's
 * initBlink starts a thread that turns the torch on and off flashCount times and then stops the
 * service. onDestroy interrupts that thread through the shared thread field and clears isCall,
 * both of which the loop checks before each blink. Each blink's on and off times are read from the
 * "FlashOnCall" preferences.
 */
package com.melsavik.caller.name.announcer.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Telephony;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.melsavik.caller.name.announcer.R;
import com.melsavik.caller.name.announcer.Utils.AppDefaultValues;
import com.melsavik.caller.name.announcer.Utils.Feature;
import com.melsavik.caller.name.announcer.Utils.Shared;
import com.melsavik.caller.name.announcer.broadcast.CallReceiver;

public class Camera2BlinkFlashService extends Service {

    CallReceiver callReceiver;
    /**
     * Written on the main thread by onStartCommand and onDestroy and read by the blink thread, so
     * volatile makes each change visible to the loop.
     */
    volatile boolean isCall;
    private int flashCount;
    private int flashSleep;
    /**
     * The blink loop reads this field on every pass, so setting it to null in onDestroy ends the
     * loop.
     */
    Thread thread;
    Context context;
    private SharedPreferences sharedPreferences;

    public Camera2BlinkFlashService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // The receiver is registered for SMS_RECEIVED and ACTION_INSERT while the service lives
        // and is unregistered in onDestroy.
        callReceiver = new CallReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        filter.addAction(Intent.ACTION_INSERT);
        registerReceiver(callReceiver, filter);

    }


    /**
     * Same setup as the announcer service's foreground notification, but with id 2, so the two
     * services post separate notifications. On failure it falls back to a bare notification on
     * "Caller_Name_Announcer".
     */
    private void startMyOwnForeground() {
        try {
            String NOTIFICATION_CHANNEL_ID = getApplicationContext().getPackageName();
            String channelName = "Caller Name Announcer";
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
            startForeground(2, notification);
        } catch (NullPointerException nullPointerException) {
            startForeground(2, new Notification.Builder(getApplicationContext(), "Caller_Name_Announcer")
                    .setContentTitle("Caller Name Announcer")
                    .setSmallIcon(R.mipmap.ic_launcher).build());

        } catch (Exception e) {
            startForeground(2, new Notification.Builder(getApplicationContext(), "Caller_Name_Announcer")
                    .setContentTitle("Caller Name Announcer")
                    .setSmallIcon(R.mipmap.ic_launcher).build());
        }
    }

    /**
     * On O and later, starts the foreground with id 70 on channel "my_channel_01"; failures are
     * ignored.
     */
    private void getting_orieo_notification() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "my_channel_01";
                String channelName = "Caller Name Announcer ";
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
                Notification notification = new Notification.Builder(this)
                        .setContentTitle("Caller Name Announcer")
                        .setContentText("You've received new Notification.").setSmallIcon(R.mipmap.ic_launcher)
                        .setChannelId(NOTIFICATION_CHANNEL_ID).build();
                startForeground(70, notification);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Runs on every start. It goes to the foreground first on O and later, and loads "FlashOnCall"
     * before FlashTask runs, because startBlinkingFlash reads its on and off times from it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        }
        sharedPreferences = getApplicationContext().getSharedPreferences("FlashOnCall", Context.MODE_PRIVATE);
        try {
            // A null intent (possible on a sticky restart) or a missing extra throws; the catch
            // then skips blinking and stops the service.
            Bundle bundle = intent.getExtras();

            String alert_type = bundle.getString(getString(R.string.feature_type));
            // valueOf throws for a name not in Feature and for null; the catch below then stops
            // the service without blinking.
            switch (Feature.valueOf(alert_type)) {
                // Every case sets isCall; CALL and SMS read the count from preferences, while
                // TEST, NOTIFICATION and SOS use the fixed defaults.
                case CALL:
                    isCall = true;
                    flashCount = Shared.getInstance()
                            .getIntValueFromPreference(getString(R.string.pref_flash_amount_key),
                                    AppDefaultValues.getInstance().FLASH_DEFAULT_AMOUNT_PER_CALL, getApplicationContext());

                    flashSleep = Shared.getInstance()
                            .getIntValueFromPreference(getString(R.string.flash_blink_speed_key),
                                    AppDefaultValues.getInstance().FLASH_BLINK_SPEED_DEFAULT_VALUE, getApplicationContext());
                    break;
                case SMS:
                    isCall = true;
                    flashCount = Shared.getInstance()
                            .getIntValueFromPreference(getString(R.string.flash_per_sms_key),
                                    AppDefaultValues.getInstance().FLASH_NOTIFICATION_AMOUNT, getApplicationContext());

                    flashSleep = Shared.getInstance()
                            .getIntValueFromPreference(getString(R.string.flash_blink_speed_key),
                                    AppDefaultValues.getInstance().FLASH_BLINK_SPEED_DEFAULT_VALUE, getApplicationContext());
                    break;
                case TEST:
                    isCall = true;
                    flashCount = AppDefaultValues.getInstance().FLASH_NOTIFICATION_AMOUNT;
                    flashSleep = AppDefaultValues.getInstance().FLASH_BLINK_SPEED_DEFAULT_VALUE;
                    break;
                case NOTIFICATION:
                    isCall = true;
                    flashCount = AppDefaultValues.getInstance().FLASH_NOTIFICATION_AMOUNT;
                    flashSleep = AppDefaultValues.getInstance().FLASH_BLINK_SPEED_DEFAULT_VALUE;
                    break;
                case SOS:
                    isCall = true;
                    flashCount = AppDefaultValues.getInstance().FLASH_SOS_AMOUNT;
                    flashSleep = AppDefaultValues.getInstance().FLASH_BLINK_SPEED_DEFAULT_VALUE;
                    break;
            }
            // A second start while blinking overwrites the thread field, and every running loop
            // then tests that newest thread for null or an interrupt.
            new FlashTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }

        // START_STICKY lets the system restart the service with a null intent, which the catch
        // above turns into an immediate stop.
        return START_STICKY;
    }

    /**
     * Creates and starts the blink thread, storing it in the field that onDestroy interrupts.
     */
    void initBlink() {
        thread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {

                    // Each pass costs one on period plus one off period; with both at the 200 ms
                    // defaults and flashCount 5, the loop takes about 2 s.
                    for (int i = 0; i < flashCount; i++) {
                        Log.e("loop ", "at " + i);
                        if (isCall) {
                            // Checked before every blink, so clearing the field, an interrupt or
                            // turning on the call-off preference stops the loop at the next pass.
                            if (thread == null || thread.isInterrupted() || Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_call_off_key), false, getApplicationContext())) {
                                break;
                            } else {
                                startBlinkingFlash();
                            }

                        }
                    }
                    // Reached after the last blink or an early break, so the service ends on its
                    // own once blinking is done.
                    stopSelf();
                } catch (Exception e) {
                    // This worker thread has no Looper, so Toast.makeText throws here and the
                    // inner catch stops the service.
                    try {
                        Toast.makeText(Camera2BlinkFlashService.this, "Camera is used by another app flash will not Blink", Toast.LENGTH_SHORT).show();
                    } catch (Exception ex) {
                        stopSelf();
                    }
                }
            }
        };
        thread.start();
    }


    /**
     * Does one blink on the first camera id: torch on, sleep "mypref_on_time" ms, torch off, sleep
     * "mypref_off_time" ms, both defaulting to 200. Camera errors, including a device with no
     * cameras, are logged and the call returns without blinking, so the loop moves on to its next
     * pass.
     */
    private void startBlinkingFlash() {
        CameraManager camManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        String cameraId = null;
        try {
            cameraId = camManager.getCameraIdList()[0];
            camManager.setTorchMode(cameraId, true);   //Turn ON
            try {
                Thread.sleep( sharedPreferences.getInt("mypref_on_time",200));
            } catch (InterruptedException e) {
                // The torch is switched off before returning, so an interrupt during the on period
                // never leaves it lit.
                camManager.setTorchMode(cameraId, false);
                Log.e("Interrupt 1", e.toString());
                // sleep clears the interrupt flag when it throws; setting it again lets the loop's
                // isInterrupted check see it and stop.
                Thread.currentThread().interrupt();
                e.printStackTrace();
                return;
            }
            camManager.setTorchMode(cameraId, false); //Turn OFF
            try {
                Thread.sleep( sharedPreferences.getInt("mypref_off_time",200));
            } catch (InterruptedException e) {
                camManager.setTorchMode(cameraId, false);
                Log.e("Interrupt 2", e.toString());
                Thread.currentThread().interrupt();
                e.printStackTrace();
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Exception", e.toString());
        }
    }

    /**
     * Interrupts the thread only while isCall is set, and clears the field so the loop's null
     * check also ends it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("On Destroy", "Destroy");
        if (thread != null && isCall) {
            thread.interrupt();
            thread = null;
        }
        isCall = false;
        unregisterReceiver(callReceiver);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Only starts the blink thread, so the task finishes at once while blinking continues on that
     * thread.
     */
    class FlashTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            initBlink();
            return null;
        }
    }
}
