/*
 * Launches MainActivity through its full lifecycle and checks the exact permissions it requests,
 * in order. It then taps each of the three buttons and checks the class of the next started
 * activity. Buttons and screens are paired by index.
 */
package com.melsavik.caller.name.announcer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.melsavik.caller.name.announcer.preferences.EditPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The launcher asks for the permissions the jobs check and opens the three screens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void asksForPermissionsAndOpensEachScreen() {
        // setup runs create, start and resume, so the permission request from onCreate has already
        // been recorded.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA},
                shadow.getLastRequestedPermission().requestedPermissions);

        int[] buttons = {R.id.timebtn, R.id.volumebtn, R.id.preferencesbtn};
        Class<?>[] screens = {TimeActivity.class, VolumeControl.class, EditPreferences.class};
        for (int i = 0; i < buttons.length; i++) {
            // getNextStartedActivity takes the recorded start off the list, so each iteration sees
            // only its own tap.
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        }
    }
}
