/*
 * Robolectric tests follow an incoming SMS from start to finish: it is announced by speech, the
 * torch blinks for it, and the announcement can be stopped early. Most tests send an SMS_RECEIVED
 * broadcast through the Device helpers and take the service intents it starts. They then run
 * SMSServices or Camera2BlinkFlashService with those intents, let the speech engine run, and check
 * what was spoken and whether the service stopped itself. Other tests post notifications straight
 * to NotificationService and check which services start and what sender and message SMSServices
 * receives. The switches live in two preference files, and the tests flip them between steps.
 */
package com.melsavik.caller.name.announcer;

import static com.melsavik.caller.name.announcer.Device.startedServiceNames;
import static com.melsavik.caller.name.announcer.Device.stoppedServiceNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;

import com.melsavik.caller.name.announcer.Utils.Feature;
import com.melsavik.caller.name.announcer.services.CallServices;
import com.melsavik.caller.name.announcer.services.Camera2BlinkFlashService;
import com.melsavik.caller.name.announcer.services.NotificationService;
import com.melsavik.caller.name.announcer.services.SMSServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** An SMS is announced and flashed, from the broadcast or the SMS app's notification, and stopped early. */
@RunWith(RobolectricTestRunner.class)
public class SmsJobsTest {

    /**
     * Seven digits is an odd count, so pdu pads the number with F before swapping the digit pairs.
     */
    private static final String NUMBER = "5551234";
    private static final String SMS_APP = "com.example.sms";
    /**
     * These are short class names relative to the app package, which is the form getShortClassName
     * returns.
     */
    private static final String SMS_SERVICES = ".services.SMSServices";
    private static final String FLASH = ".services.Camera2BlinkFlashService";

    private final Application app = Device.app();
    /**
     * This file holds the announcer switches, such as smsContent, the unknown-sender switch and
     * the shake switches.
     */
    private final SharedPreferences speaking = app.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
    /**
     * The default preferences hold the SMS flash switch and the call_is_active flag, whose keys
     * come from string resources.
     */
    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        // NUMBER is mapped to Alice, so a message from it is announced with that name and other
        // numbers count as unknown.
        Device.setUp(NUMBER, "Alice");
    }

    /** One part of a message in two, as an SMS-DELIVER PDU with a UCS-2 body. */
    private static byte[] pdu(String number, String text, int part) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // These are an empty service-centre field, a deliver first octet with the user-data-header
        // bit set, the address length in digits, and the address type.
        pdu.writeBytes(new byte[]{0x00, 0x44, (byte) number.length(), (byte) 0x81});
        String digits = number.length() % 2 == 0 ? number : number + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is written low digit first, so "5551234F" becomes the bytes 0x55, 0x15,
            // 0x32, 0xF4.
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // After the protocol id come the UCS-2 coding byte and seven timestamp octets. The
        // user-data length counts octets: 6 header bytes plus the body, so "Running la" gives 6 +
        // 20 = 26. The header is a concatenation element with reference 1, two parts in total, and
        // this part's number.
        pdu.writeBytes(new byte[]{0x00, 0x08, 0x62, 0x21, 0x21, 0x01, 0, 0, 0, (byte) (6 + body.length),
                0x05, 0x00, 0x03, 0x01, 0x02, (byte) part});
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }

    private List<Intent> receiveSms(String number) {
        // Both parts share reference 1, so the receiver joins them into "Running late today".
        Device.broadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp")
                .putExtra("pdus", new Object[]{pdu(number, "Running la", 1), pdu(number, "te today", 2)}));
        return Device.startedServices();
    }

    private static Intent named(List<Intent> intents, String service) {
        for (Intent intent : intents) {
            if (intent.getComponent().getShortClassName().equals(service)) {
                return intent;
            }
        }
        // Failing with the service name shows which start was missing, instead of throwing a
        // NullPointerException later.
        throw new AssertionError(service + " not started");
    }

    private List<String> announce(Intent smsServices) {
        // Speech runs only after the engine reports ready and the looper idles. Only after that
        // can the test check that the service stopped itself and read what was spoken.
        SMSServices service = Device.run(SMSServices.class, smsServices);
        ShadowTextToSpeech engine = Device.speechEngineReady();
        Device.idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        return engine.getSpokenTextList();
    }

    @Test
    public void anSmsIsAnnouncedWithItsSenderAndTextUnderANotification() {
        // With smsContent on, a second utterance adds the message text after the sender.
        speaking.edit().putBoolean("smsContent", true).commit();
        ServiceController<SMSServices> controller = Robolectric.buildService(SMSServices.class,
                named(receiveSms(NUMBER), SMS_SERVICES)).create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The service shows one notification while it speaks, and destroy removes it.
        assertEquals(1, shadowOf(notifications).size());

        ShadowTextToSpeech engine = Device.speechEngineReady();
        Device.idle();
        assertEquals(Arrays.asList("You have a message from !Alice",
                "You have a message from !Alice! and the message is Running late today"), engine.getSpokenTextList());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void anUnknownSenderIsAnnouncedOnlyWhenAllowed() {
        // Unknown senders are announced by default. Once the switch is off, nothing is spoken, but
        // announce still requires the service to stop itself.
        assertEquals(Collections.singletonList("You have a message from !an unknown "),
                announce(named(receiveSms("5550000"), SMS_SERVICES)));

        speaking.edit().putBoolean("Announce_unknow_pref_switch_sms", false).commit();
        assertEquals(Collections.emptyList(), announce(named(receiveSms("5550000"), SMS_SERVICES)));
    }

    @Test
    public void ringerModeSilentAnnouncesAnSmsOnlyWhenAllowed() {
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // The test checks the list's text because in silent mode no SMSServices start is expected
        // at all.
        assertFalse(receiveSms(NUMBER).toString().contains(SMS_SERVICES));

        speaking.edit().putBoolean("AnnouncewhileSilentModesms", true).commit();
        // Only the silent-mode switch decides this. The flash start is ignored here.
        assertTrue(receiveSms(NUMBER).toString().contains(SMS_SERVICES));
    }

    @Test
    public void anSmsBlinksTheTorchUnlessSmsFlashIsOff() {
        AtomicInteger blinks = Device.torch();
        Intent flash = named(receiveSms(NUMBER), FLASH);
        // The flash intent carries the feature that asked for it, so the service can tell an SMS
        // from a call.
        assertEquals(Feature.SMS.name(), flash.getStringExtra(app.getString(R.string.feature_type)));

        Camera2BlinkFlashService service = Device.run(Camera2BlinkFlashService.class, flash);
        // The blink service finishes by itself, so the test waits for its self-stop before
        // counting.
        Device.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(3, blinks.get());

        settings.edit().putBoolean(app.getString(R.string.pref_sms_key), false).commit();
        assertFalse(receiveSms(NUMBER).toString().contains(FLASH));
    }

    private List<String> post(NotificationService listener, String packageName, String ticker, long age) {
        Notification notification = new Notification();
        notification.tickerText = ticker;
        // The post time is set age milliseconds in the past. An age of 4000 makes the listener
        // treat the notification as old.
        notification.when = System.currentTimeMillis() - age;
        listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, 0, 0,
                notification, Process.myUserHandle(), null, notification.when));
        return startedServiceNames();
    }

    @Test
    public void theSmsAppsNotificationIsAnnouncedByItsTickerSender() {
        // The listener reacts only to the default SMS app, so the shadow has to name SMS_APP.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(SMS_APP);
        NotificationService listener = Robolectric.buildService(NotificationService.class).create().get();

        assertEquals(Arrays.asList(SMS_SERVICES, FLASH), post(listener, SMS_APP, "Bob: hi", 0));
        // The ticker is split at its first colon. The sender becomes the title, and the rest,
        // colon included, becomes the message.
        assertEquals("Bob", SMSServices.mtitle);
        assertEquals(": hi", SMSServices.message);
        // a later one without ticker text has no sender: only the flash
        assertEquals(Collections.singletonList(FLASH), post(listener, SMS_APP, null, 0));
    }

    @Test
    public void theListenerTakesNumbersAsUnknownAndSkipsOwnOldAndInCallNotifications() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(SMS_APP);
        NotificationService listener = Robolectric.buildService(NotificationService.class).create().get();

        post(listener, SMS_APP, "+1555: hi", 0);
        // A sender that looks like a phone number is announced as Unknown rather than by its
        // digits.
        assertEquals("Unknown", SMSServices.mtitle);
        // Each of these posts starts nothing: the app's own notification, one four seconds old,
        // and one that arrives while a call is flagged active.
        assertEquals(Collections.emptyList(), post(listener, app.getPackageName(), "Bob: hi", 0));
        assertEquals(Collections.emptyList(), post(listener, SMS_APP, "Bob: hi", 4000));
        settings.edit().putBoolean(app.getString(R.string.call_is_active), true).commit();
        assertEquals(Collections.emptyList(), post(listener, SMS_APP, "Bob: hi", 0));
    }

    @Test
    public void tappingTheNotificationStopsTheAnnouncement() throws Exception {
        SMSServices service = Device.run(SMSServices.class, new Intent(app, SMSServices.class));
        // Sending the notification's content intent opens StopSmsSpeakingServices. That activity
        // stops SMSServices and finishes at once.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();

        Intent tap = shadowOf(app).getNextStartedActivity();
        assertTrue(Robolectric.buildActivity(StopSmsSpeakingServices.class, tap).create().get().isFinishing());
        assertEquals(Collections.singletonList(SMS_SERVICES), stoppedServiceNames());
    }

    @Test
    public void aMusicVolumeChangeStopsBothAnnouncements() {
        Device.run(SMSServices.class, new Intent(app, SMSServices.class));
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // A system-settings change notification must follow the volume change before the observer
        // reacts. Both services are then stopped, CallServices first.
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        Device.idle();

        assertEquals(Arrays.asList(".services.CallServices", SMS_SERVICES), stoppedServiceNames());
    }

    @Test
    public void aShakeStopsAnAnnouncementOnlyWhenItsSettingIsOn() {
        Sensor accelerometer = Device.accelerometer();
        ServiceController<SMSServices> sms = Robolectric.buildService(SMSServices.class).create();
        // Shaking does nothing while the shake switches are off.
        Device.shake(accelerometer);
        assertFalse(shadowOf(sms.get()).isStoppedBySelf());

        // Once both switches are on, the same shake stops the SMS announcement and then a call
        // announcement.
        speaking.edit().putBoolean("shake_sms_device", true).putBoolean("shake_device", true).commit();
        Device.shake(accelerometer);
        assertTrue(shadowOf(sms.get()).isStoppedBySelf());
        ServiceController<CallServices> call = Robolectric.buildService(CallServices.class).create();
        Device.shake(accelerometer);
        assertTrue(shadowOf(call.get()).isStoppedBySelf());
        // the host destroys a stopped service, and its shake detector stops listening with it
        call.destroy();
        sms.destroy();
        assertEquals(Collections.emptyList(), shadowOf(app.getSystemService(SensorManager.class)).getListeners());
    }
}
