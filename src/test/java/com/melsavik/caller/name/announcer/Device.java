/*
 * Stands in for the parts of a phone that the app talks to. It grants the four permissions the
 * launcher asks for and serves contact lookups and media types from one in-memory provider. It
 * also fakes a torch, an accelerometer and a shake, and drains the host's lists of started and
 * stopped services. Services have to be created by hand with run, since Robolectric only records
 * the app's start requests; speechEngineReady then completes the newest engine's initialisation.
 * broadcast and waitFor idle the main looper so that posted work runs before checks.
 */
package com.melsavik.caller.name.announcer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Plays the device's part in the tests: contacts, granted permissions, services, the speech engine. */
final class Device {

    private Device() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What a user grants at the start, and the contacts provider knowing the given numbers, and the media provider. */
    static void setUp(String... numbersAndNames) {
        // The same four permissions MainActivity requests.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.CAMERA);
        // The map is static and shared between tests, so it is cleared first. Arguments come as
        // number, name pairs; an odd count throws on the last number at i + 1.
        Providers.names.clear();
        for (int i = 0; i < numbersAndNames.length; i += 2) {
            Providers.names.put(numbersAndNames[i], numbersAndNames[i + 1]);
        }
        // One provider class is registered under both authorities, so contact lookups and media
        // queries reach the same query and getType.
        Robolectric.setupContentProvider(Providers.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(Providers.class, MediaStore.AUTHORITY);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // AsyncTask work runs inline on the calling thread, so background steps finish before that
        // call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** A camera with a torch; counts the times it is turned on, with blink times of 1 ms. */
    static AtomicInteger torch() {
        // 1 ms on and off times in the "FlashOnCall" file keep a blink run short.
        app().getSharedPreferences("FlashOnCall", Context.MODE_PRIVATE).edit().putInt("mypref_on_time", 1).putInt("mypref_off_time", 1).commit();
        CameraManager cameraManager = app().getSystemService(CameraManager.class);
        // Camera id "0" is the one whose torch mode CallJobsTest checks.
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        AtomicInteger blinks = new AtomicInteger();
        cameraManager.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                // Only turns to on are counted, so a run of N blinks reads N.
                if (enabled) {
                    blinks.incrementAndGet();
                }
            }
        }, null);
        return blinks;
    }

    static Sensor accelerometer() {
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(app().getSystemService(SensorManager.class)).addSensor(sensor);
        return sensor;
    }

    /**
     * Shared between calls so each shake starts one second after the previous one, keeping events
     * from separate shakes apart.
     */
    private static long clock;

    /** Half a second of strong acceleration, a second after the last. */
    static void shake(Sensor accelerometer) {
        clock += 1_000_000_000L;
        // Eleven events 50 ms apart span 0 to 500 ms; an x value of 20 is about twice gravity.
        for (int i = 0; i <= 10; i++) {
            shadowOf(app().getSystemService(SensorManager.class)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{20, 0, 0}).setTimestamp(clock + i * 50_000_000L).build());
        }
    }

    static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        // Idling after the send lets receivers run before the caller checks results.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The services the app asked to start since the last call, taken off the host's list. */
    static List<Intent> startedServices() {
        List<Intent> intents = new ArrayList<>();
        // getNextStartedService takes each intent off the host's list, so a call returns only the
        // starts since the last drain; startedServiceNames drains the same list.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            intents.add(intent);
        }
        return intents;
    }

    static List<String> startedServiceNames() {
        List<String> names = new ArrayList<>();
        for (Intent intent : startedServices()) {
            names.add(intent.getComponent().getShortClassName());
        }
        return names;
    }

    static List<String> stoppedServiceNames() {
        List<String> names = new ArrayList<>();
        // Drains the stopped list the same way, so repeated calls never report the same stop
        // twice.
        for (Intent intent; (intent = shadowOf(app()).getNextStoppedService()) != null; ) {
            names.add(intent.getComponent().getShortClassName());
        }
        return names;
    }

    /** Creates and starts a service as the host does with an intent the app started. */
    static <T extends Service> T run(Class<T> service, Intent intent) {
        // startCommand with flags 0 and start id 1, as for a first start.
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    /** The engine of the service created last becomes ready. */
    static ShadowTextToSpeech speechEngineReady() {
        // Takes the most recently created engine, so it must be called after running the service
        // under test; SUCCESS is delivered synchronously on the test thread.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return engine;
    }

    static void waitFor(BooleanSupplier condition) {
        // Polls for up to 10 s, idling the main looper and sleeping 5 ms between checks; a
        // condition that never holds fails the test with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The contacts provider's phone lookup, and the media provider's sounds. */
    public static class Providers extends ContentProvider {
        /**
         * Number to display name; static so the provider instance that Robolectric creates reads
         * what setUp stored.
         */
        static final Map<String, String> names = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever the URI, the cursor has only the DISPLAY_NAME column. The last path segment
            // is taken as the number, so a known number gives one row and anything else gives an
            // empty cursor, which CallJobsTest expects to be announced as unknown.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
            if (names.containsKey(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{names.get(uri.getLastPathSegment())});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI, contact or media, reports the same audio type.
            return "audio/ogg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing: insert returns null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
