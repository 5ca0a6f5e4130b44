/*
 * Blinks the camera flash a set number of times for a call, SMS, notification, test or SOS, using
 * the older android.hardware.Camera API. onStartCommand reads the feature name from the start
 * intent, picks a blink count for it and runs FlashTask on the thread pool. The task calls
 * flashRunnable, which opens the camera and calls blinkFlash once per count; blinkFlash toggles
 * the torch twice through flashOnOff. Before each blink the loop rechecks the shared call-off
 * preference, so other code can end a run by setting it. While the service lives it keeps a
 * CallReceiver registered.
 */
package com.melsavik.caller.name.announcer.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.Telephony;
import android.util.Log;
import android.widget.Toast;

import com.melsavik.caller.name.announcer.R;
import com.melsavik.caller.name.announcer.Utils.AppDefaultValues;
import com.melsavik.caller.name.announcer.Utils.Feature;
import com.melsavik.caller.name.announcer.Utils.Shared;
import com.melsavik.caller.name.announcer.broadcast.CallReceiver;

public class CameraBlinkFlashServices extends Service{

    private Camera mCamera = null;
    /**
     * Fetched once per run in flashRunnable and reused by flashOnOff for every toggle.
     */
    private Camera.Parameters params;
    /**
     * Tracks the torch state so flashOnOff knows which way to switch; each blinkFlash toggles it
     * twice.
     */
    private boolean isFlashOn;
    private SharedPreferences.Editor prefEditor;
    /**
     * Blinks for the current run, set in onStartCommand; zero or less runs no blink but still
     * opens and releases the camera.
     */
    private int flashCount;
    private int flashSleep;
    CallReceiver callReceiver;
    private boolean isCall;
    private SharedPreferences sharedPreferences;
    SharedPreferences prefs;
    private int flash_on_time;
    private int flash_off_time;

    /**
     * Started, not bound: binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stays registered for the service's whole life and is unregistered in onDestroy.
        callReceiver=new CallReceiver();
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intentFilter.addAction(Intent.ACTION_INSERT);
        registerReceiver(callReceiver, intentFilter);
    }

    /**
     * Runs on the FlashTask worker thread, so the sleeps in blinkFlash never block the main
     * thread.
     */
    void flashRunnable() {
        Camera opened = null;
        try {
            mCamera = opened = Camera.open();
            params = mCamera.getParameters();
            mCamera.startPreview();
            for (int i = 0; i < flashCount; i++) {
                Log.e("loop ", "at " + i);
                // Checked before every blink, so a run ends early once the call-off preference
                // turns true; the camera is still stopped and released after the break.
                if (Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_call_off_key), false, getApplicationContext())) {
                                break;
                            } else {
                                blinkFlash();
                            }                            }
            mCamera.stopPreview();
            mCamera.release();
            stopSelf();
        } catch (Exception e) {
            // A camera this run opened is released, so it is not left locked.
            if (opened != null)
                opened.release();
            try {
                Toast.makeText(this, "Camera is used by another app flash will not Blink", Toast.LENGTH_SHORT).show();

            }
            catch (Exception e2)
            {
                // If showing the toast throws, the service is stopped here.
                stopSelf();
            }

        }
    }

    /**
     * One blink: torch on, wait mypref_on_time ms, torch off, wait mypref_off_time ms, both read
     * from the FlashOnCall preferences with 200 ms defaults. With the defaults and flashCount 5, a
     * run lasts about 2000 ms.
     */
    void blinkFlash()
    {
        flashOnOff();
        try {
            Thread.sleep(sharedPreferences.getInt("mypref_on_time",200));
        } catch (InterruptedException e) {
            e.printStackTrace();

            Log.e("Interrupt 1",e.toString());
            // The interrupt flag is set again so the worker thread still sees it.
            Thread.currentThread().interrupt();
            e.printStackTrace();
            return;
        }
        flashOnOff();
        try {

            Thread.sleep(sharedPreferences.getInt("mypref_off_time",200));
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("Interrupt 2",e.toString());
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Has to be loaded before FlashTask starts, because blinkFlash reads its timings from it.
        sharedPreferences=getApplicationContext().getSharedPreferences("FlashOnCall", Context.MODE_PRIVATE);
        try{
            // A missing extra or an unknown feature name throws here. The catch below then skips
            // the flash and stops the service.
            Feature currentFeature = Feature.valueOf(intent.getExtras().getString(getString(R.string.feature_type)));
            // CALL and SMS take their counts from user preferences; NOTIFICATION, TEST and SOS use
            // fixed defaults.
            switch (currentFeature) {
                case CALL:
                    isCall = true;
                    flashCount = Shared.getInstance().getIntValueFromPreference(getString(R.string.pref_flash_amount_key),AppDefaultValues.getInstance().FLASH_DEFAULT_AMOUNT_PER_CALL,getApplicationContext());
                    flashSleep = Shared.getInstance().getIntValueFromPreference(getString(R.string.flash_blink_speed_key),AppDefaultValues.getInstance().FLASH_BLINK_SPEED_DEFAULT_VALUE,getApplicationContext());

                    break;
                case NOTIFICATION:
                    flashCount = AppDefaultValues.getInstance().FLASH_NOTIFICATION_AMOUNT;
                    flashSleep = AppDefaultValues.getInstance().FLASH_BLINK_SPEED_DEFAULT_VALUE;
                    break;
                case TEST:
                    flashCount = AppDefaultValues.getInstance().FLASH_TEST;
                    flashSleep = AppDefaultValues.getInstance().FLASH_BLINK_SPEED_DEFAULT_VALUE;
                    break;
                case SMS:
                    flashCount =  Shared.getInstance().getIntValueFromPreference(getString(R.string.flash_per_sms_key),AppDefaultValues.getInstance().FLASH_NOTIFICATION_AMOUNT,getApplicationContext()) ;
                    flashSleep = Shared.getInstance().getIntValueFromPreference(getString(R.string.flash_blink_speed_key),AppDefaultValues.getInstance().FLASH_BLINK_SPEED_DEFAULT_VALUE,getApplicationContext());
                    break;
                case SOS:
                    flashCount = AppDefaultValues.getInstance().FLASH_SOS_AMOUNT;
                    flashSleep = AppDefaultValues.getInstance().FLASH_BLINK_SPEED_DEFAULT_VALUE;
            }
            // Only a call checks the call-off preference up front; for CALL with it set, no task
            // starts and the service stops.
            if (!isCall||!Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_call_off_key),false,getApplicationContext())){
                // The thread-pool executor lets this run alongside other AsyncTasks instead of
                // waiting in the serial default queue.
                new FlashTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }else stopSelf();
        }catch(Exception e){
            e.printStackTrace();
            stopSelf();
        }
        // If the system recreates the service, it passes a null intent, which fails inside the try
        // above and stops the service.
        return START_STICKY;
    }

    class FlashTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            flashRunnable();
            return null;
        }
    }
    /**
     * Needs mCamera and params from flashRunnable, so it is only called while a run holds the
     * camera.
     */
    private void flashOnOff() {
            if (isFlashOn) {
                //turn off
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                mCamera.setParameters(params);
                isFlashOn = false;
            } else {
                //turn on
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(params);
                isFlashOn = true;
            }

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(callReceiver);
        Log.e("OnDestroy","Thread");
    }

}
