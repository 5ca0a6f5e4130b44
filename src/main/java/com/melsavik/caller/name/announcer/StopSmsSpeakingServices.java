package com.melsavik.caller.name.announcer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melsavik.caller.name.announcer.services.SMSServices;

/**
 * Opened by a tap on the SMS announcement notification: stops the announcement and closes.
 */
public class StopSmsSpeakingServices extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity shows no layout and finishes at once. stopService does nothing if
        // SMSServices is not running.
        stopService(new Intent(this, SMSServices.class));
        finish();
    }
}
