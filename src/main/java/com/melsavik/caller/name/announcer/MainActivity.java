/*
 * Launcher screen that asks for all its permissions at once when it is created and then only
 * routes taps. The request is made on every onCreate, including after rotation, because nothing
 * here checks what is already granted. Each of the three buttons starts one screen and leaves this
 * one on the back stack.
 */
package com.melsavik.caller.name.announcer;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.melsavik.caller.name.announcer.Utils.Shared;
import com.melsavik.caller.name.announcer.preferences.EditPreferences;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The launcher: asks for the permissions that the announcing and flash jobs check, and opens the
 * do-not-disturb, volume and sound screens.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Starts from Shared's PHONE array and appends the rest, so the request order is
        // READ_PHONE_STATE, RECEIVE_SMS, READ_CONTACTS, CAMERA, which MainActivityTest checks
        // exactly.
        ArrayList<String> permissions = new ArrayList<>(Arrays.asList(Shared.getInstance().PHONE));
        permissions.addAll(Arrays.asList(Shared.getInstance().SMS));
        permissions.add(Manifest.permission.READ_CONTACTS);
        permissions.add(Manifest.permission.CAMERA);
        // Request code 1 is never read back, because this class does not override
        // onRequestPermissionsResult; a refusal surfaces only when the jobs later check
        // permissions through Shared.
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 1);

        findViewById(R.id.timebtn).setOnClickListener(this);
        findViewById(R.id.volumebtn).setOnClickListener(this);
        findViewById(R.id.preferencesbtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Any other view id falls through with no effect.
        switch (view.getId()) {
            case R.id.timebtn:
                startActivity(new Intent(this, TimeActivity.class));
                break;
            case R.id.volumebtn:
                startActivity(new Intent(this, VolumeControl.class));
                break;
            case R.id.preferencesbtn:
                startActivity(new Intent(this, EditPreferences.class));
                break;
        }
    }
}
