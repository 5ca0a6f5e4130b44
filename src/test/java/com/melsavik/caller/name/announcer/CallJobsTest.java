/*
 * Robolectric tests that drive the call path end to end. A phone-state broadcast is sent, the
 * service intents the app asks to start are collected, and each one is run by hand through Device
 * so that its speech or torch can be observed. Announcement settings live in the private
 * "SpeakCallerName" file, while flash, battery, screen and do-not-disturb settings live in the
 * default preferences, so each test writes to the file that the job reads. The usual order is:
 * ring, run the service, make its engine ready, then wait until the service has stopped.
 */
package com.melsavik.caller.name.announcer;

import static com.melsavik.caller.name.announcer.Device.startedServiceNames;
import static com.melsavik.caller.name.announcer.Device.stoppedServiceNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.melsavik.caller.name.announcer.Utils.Feature;
import com.melsavik.caller.name.announcer.Utils.Shared;
import com.melsavik.caller.name.announcer.database.DBHandler;
import com.melsavik.caller.name.announcer.model.DateTimeModel;
import com.melsavik.caller.name.announcer.services.CallServices;
import com.melsavik.caller.name.announcer.services.Camera2BlinkFlashService;
import com.melsavik.caller.name.announcer.services.CameraBlinkFlashServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/** A call is announced, flashed, stopped, and an outgoing call holds both back. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

    /**
     * The only number that Device.setUp maps to "Alice"; any other number finds no contact row.
     */
    private static final String NUMBER = "5551234";
    /**
     * Short class names as ComponentName reports them relative to the app package, compared with
     * the names of started and stopped intents.
     */
    private static final String CALL_SERVICES = ".services.CallServices";
    private static final String FLASH = ".services.Camera2BlinkFlashService";
    private static final String LEGACY_FLASH = ".services.CameraBlinkFlashServices";

    private final Application app = Device.app();
    private final SharedPreferences speaking = app.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
    private final CameraManager cameraManager = app.getSystemService(CameraManager.class);
    private final AudioManager audioManager = app.getSystemService(AudioManager.class);
    /**
     * A fresh counter each test; it counts only changes that turn the torch on.
     */
    private AtomicInteger blinks;

    @Before
    public void setUp() {
        Device.setUp(NUMBER, "Alice");
        // A 10 ms delay keeps each announcement well inside Device.waitFor's ten-second limit.
        speaking.edit().putInt("DelayInMilliSeconds", 10).commit();
        blinks = Device.torch();
    }

    private void phoneState(String state, String number) {
        Device.broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra("incoming_number", number));
    }

    /**
     * With default settings the ring starts CallServices first and the Camera2 flash second, which
     * is why tests index the result with 0 and 1.
     */
    private List<Intent> ring() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        return Device.startedServices();
    }

    /**
     * Engine readiness has to follow the run, because speechEngineReady takes the newest engine.
     * Waiting for CALL_SERVICES among the stopped services drains that list, so later checks see
     * only newer stops.
     */
    private ShadowTextToSpeech announce(Intent callServices) {
        Device.run(CallServices.class, callServices);
        ShadowTextToSpeech engine = Device.speechEngineReady();
        Device.waitFor(() -> stoppedServiceNames().contains(CALL_SERVICES));
        return engine;
    }

    private void setInt(int key, int value) {
        settings.edit().putInt(app.getString(key), value).commit();
    }

    @Test
    public void ringingAnnouncesTheCallersNameThreeTimes() {
        List<Intent> started = ring();
        assertEquals(CALL_SERVICES, started.get(0).getComponent().getShortClassName());

        ShadowTextToSpeech engine = announce(started.get(0));

        // Three copies under the default repeat count; the parts are joined without spaces, so the
        // exact string is pinned.
        assertEquals(Collections.nCopies(3, "Hey!Aliceis calling you"), engine.getSpokenTextList());
    }

    @Test
    public void aLanguageWithoutItsVoiceDataIsStillAnnounced() {
        speaking.edit().putInt("RepeatSpeakCount", 1).putString("key1", "fra").commit();
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH);
        // Android 6 and older refuse an activity started from a service without a new task
        app.getApplicationInfo().targetSdkVersion = 23;

        ShadowTextToSpeech engine = announce(ring().get(0));

        // The voice-data install activity is started, and with RepeatSpeakCount 1 the text is
        // still spoken once.
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(Collections.singletonList("Hey!Aliceis calling you"), engine.getSpokenTextList());
    }

    @Test
    public void aNumberNotInContactsIsAnnouncedAsUnknown() {
        speaking.edit().putInt("RepeatSpeakCount", 1).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550000");

        ShadowTextToSpeech engine = announce(Device.startedServices().get(0));

        assertEquals(Collections.singletonList("Hey!an unknownis calling you"), engine.getSpokenTextList());

        // Back to idle before the second ring; with Announce_unknow_pref off, the test expects no
        // speech and a service that stops itself.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        speaking.edit().putBoolean("Announce_unknow_pref", false).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550000");
        CallServices quiet = Device.run(CallServices.class, Device.startedServices().get(0));
        assertEquals(Collections.emptyList(), Device.speechEngineReady().getSpokenTextList());
        assertTrue(shadowOf(quiet).isStoppedBySelf());
    }

    @Test
    public void theRingVolumeDropsWhileSpeakingAndComesBack() {
        speaking.edit().putInt("RepeatSpeakCount", 1).putBoolean("allowVolumeLower", true).commit();
        // Ring volume 5 before the call; during speech the test expects 1, and after destroy it
        // expects 5 again.
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ServiceController<CallServices> controller = Robolectric.buildService(CallServices.class, ring().get(0));
        // Built through a controller instead of Device.run, so the test can destroy the service
        // itself and then watch the volume come back.
        controller.create().startCommand(0, 1);
        Device.speechEngineReady();
        Device.waitFor(() -> stoppedServiceNames().contains(CALL_SERVICES));

        assertEquals(1, audioManager.getStreamVolume(AudioManager.STREAM_RING));
        controller.destroy();
        Device.waitFor(() -> audioManager.getStreamVolume(AudioManager.STREAM_RING) == 5);
    }

    @Test
    public void aRingVolumeThatWasNotLoweredIsLeftAlone() {
        speaking.edit().putInt("RepeatSpeakCount", 2).putBoolean("allowVolumeLower", true).commit();
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Intent call = ring().get(0);
        // Set after the ring but before the service runs, so the service sees the preference at
        // run time; the volume must stay at 5.
        settings.edit().putBoolean(app.getString(R.string.do_not_lower_volume_pref), true).commit();

        announce(call);

        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void ringerModeSilentAnnouncesOnlyWhenAllowed() {
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        // startedServiceNames drains the started list, so the second ring's check sees only the
        // second ring's starts.
        assertFalse(startedServiceNames().contains(CALL_SERVICES));

        speaking.edit().putBoolean("AnnouncewhileSilentMode", true).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        assertTrue(startedServiceNames().contains(CALL_SERVICES));
    }

    @Test
    public void ringingBlinksTheTorchTheSetNumberOfTimes() {
        // Three blinks combined with Device.torch's 1 ms on and off times end quickly, and the
        // torch-on counter should read 3.
        setInt(R.string.pref_flash_amount_key, 3);
        Intent flash = ring().get(1);
        assertEquals(FLASH, flash.getComponent().getShortClassName());
        assertEquals(Feature.CALL.name(), flash.getStringExtra(app.getString(R.string.feature_type)));

        Camera2BlinkFlashService service = Device.run(Camera2BlinkFlashService.class, flash);
        Device.waitFor(() -> shadowOf(service).isStoppedBySelf());

        assertEquals(3, blinks.get());
        // The torch is left off after the last blink.
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
    }

    @Test
    public void theLegacyCameraServiceBlinksTheFlash() {
        setInt(R.string.pref_flash_amount_key, 3);
        // Started directly through Shared, because ringing at the test's default API level starts
        // the Camera2 service instead, as the Android 6 test shows.
        Shared.getInstance().startFlashBlinkService(Feature.CALL.name(), app, CameraBlinkFlashServices.class.getSimpleName());

        CameraBlinkFlashServices service = Device.run(CameraBlinkFlashServices.class, Device.startedServices().get(0));
        Device.waitFor(() -> shadowOf(service).isStoppedBySelf());

        // The camera's flash mode must be off once the service has stopped.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Camera.open().getParameters().getFlashMode());
    }

    @Test
    public void answeringThenHangingUpStopsTheAnnouncementAndTheFlash() {
        // A very large blink count keeps the flash running until the off-hook broadcast stops it.
        setInt(R.string.pref_flash_amount_key, 100000);
        List<Intent> started = ring();
        // Lists CallServices as a running service in the ActivityManager shadow, so the app finds
        // it running when the call is answered.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, CallServices.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        Camera2BlinkFlashService flash = Device.run(Camera2BlinkFlashService.class, started.get(1));

        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // Exactly these two stops, in this order; draining them here means the idle check sees
        // only the stops caused by the idle broadcast.
        assertEquals(Arrays.asList(CALL_SERVICES, FLASH), stoppedServiceNames());
        assertTrue(settings.getBoolean(app.getString(R.string.pref_call_off_key), false));
        // The running flash instance also ends by stopping itself.
        Device.waitFor(() -> shadowOf(flash).isStoppedBySelf());

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(Arrays.asList(CALL_SERVICES, FLASH), stoppedServiceNames());
        // The call no longer counts as active after hang-up.
        assertFalse(settings.getBoolean(app.getString(R.string.call_is_active), true));
    }

    @Test
    public void onAndroid6AnsweringStopsTheLegacyFlashItStarted() {
        // Pretends to be Android 6 so that ringing starts the legacy camera service; the level is
        // set to 35 again at the end.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        assertTrue(ring().toString().contains(LEGACY_FLASH));

        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertEquals(Collections.singletonList(LEGACY_FLASH), stoppedServiceNames());
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    @Test
    public void anOutgoingCallHoldsBackTheAnnouncementAndTheFlash() {
        // An outgoing call marks call_is_active, and a ring that follows then starts no service at
        // all.
        Device.broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5550000"));

        assertTrue(settings.getBoolean(app.getString(R.string.call_is_active), false));
        assertEquals(Collections.emptyList(), ring());
    }

    /** Rings with the announcement off, so that no call turns active, and tells if the torch was started. */
    private boolean ringFlashes() {
        speaking.edit().putBoolean("call", false).commit();
        // The whole list's text is searched, so the flash is found at whatever position it holds.
        return ring().toString().contains(FLASH);
    }

    @Test
    public void theFlashNeedsPowerBatteryScreenAndRingerModeSettings() {
        // Baseline: every blocker is at its default and the torch starts.
        assertTrue(ringFlashes());

        // At a battery level of 15 the default threshold blocks the flash; a threshold of 14 lets
        // it through.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15));
        assertFalse(ringFlashes());
        setInt(R.string.pref_battery_percent, 14);
        assertTrue(ringFlashes());

        // Each blocker is switched on alone and the previous one is cleared: screen-off, then
        // normal mode off, then power off; each one holds the flash back by itself.
        settings.edit().putBoolean(app.getString(R.string.SCREEN_OFF_ON), true).commit();
        assertFalse(ringFlashes());
        settings.edit().putBoolean(app.getString(R.string.SCREEN_OFF_ON), false)
                .putBoolean(app.getString(R.string.pref_normal_mode_key), false).commit();
        assertFalse(ringFlashes());
        settings.edit().putBoolean(app.getString(R.string.pref_normal_mode_key), true)
                .putBoolean(app.getString(R.string.pref_power_key), false).commit();
        assertFalse(ringFlashes());
    }

    /**
     * Replaces every stored period with one built from the two calendars, in the formats that
     * DateTimeModel documents, then rings.
     */
    private boolean flashesDuring(Calendar from, Calendar to) {
        DBHandler db = new DBHandler(app);
        for (DateTimeModel row : db.getAllRows()) {
            db.deleteSingleRow(row);
        }
        SimpleDateFormat time = new SimpleDateFormat("h:mm a");
        SimpleDateFormat date = new SimpleDateFormat("yyyy-M-d");
        db.addTimeDate(new DateTimeModel(time.format(from.getTime()), time.format(to.getTime()),
                date.format(from.getTime()), date.format(to.getTime())));
        return ringFlashes();
    }

    private static Calendar now(int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(field, amount);
        return calendar;
    }

    @Test
    public void aDoNotDisturbPeriodHoldsBackTheFlashFromItsFirstMinuteToItsLastDay() {
        // An offset of zero minutes gives the current moment, which is then moved to 23:59 today.
        Calendar endOfToday = now(Calendar.MINUTE, 0);
        endOfToday.set(Calendar.HOUR_OF_DAY, 23);
        endOfToday.set(Calendar.MINUTE, 59);

        // A period from two days ago to 23:59 today covers now, so there is no flash. One starting
        // this very minute also holds the flash back, so the first minute counts. One that ended a
        // minute ago, or one that starts in two minutes, lets the flash through.
        assertFalse(flashesDuring(now(Calendar.DATE, -2), endOfToday));
        assertFalse(flashesDuring(now(Calendar.MINUTE, 0), now(Calendar.DATE, 1)));
        assertTrue(flashesDuring(now(Calendar.DATE, -1), now(Calendar.MINUTE, -1)));
        assertTrue(flashesDuring(now(Calendar.MINUTE, 2), now(Calendar.DATE, 1)));
    }
}
