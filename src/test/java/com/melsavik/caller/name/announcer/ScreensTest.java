/*
 * Robolectric tests of the three screens driven as a user would drive them: TimeActivity's add
 * toolbar, pickers, list and delete dialog; VolumeControl's seek bars; and EditPreferences' sound
 * defaults. pick answers each material picker dialog directly and presses its OK button, idling
 * the main looper around the tap so fragment transactions and callbacks run. The do-not-disturb
 * test reads the database through its own DBHandler to confirm what the screen stored and deleted.
 */
package com.melsavik.caller.name.announcer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melsavik.caller.name.announcer.database.DBHandler;
import com.melsavik.caller.name.announcer.model.DateTimeModel;
import com.melsavik.caller.name.announcer.preferences.EditPreferences;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

/** The do-not-disturb, volume and sounds screens as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * A separate handler on the same app context, so rows added here show in the screen and rows
     * the screen writes can be read back here.
     */
    private final DBHandler db = new DBHandler(Device.app());

    private static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps a setter and answers its picker the way the dialog does when OK is pressed. */
    private static void pick(TimeActivity screen, int setter, String tag, Calendar value) {
        // Idling after the click lets the picker fragment's transaction commit before it is looked
        // up by tag.
        screen.findViewById(setter).performClick();
        Device.idle();
        DialogFragment picker = (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
        Dialog dialog = picker.getDialog();
        // Dates go through onDayOfMonthSelected, while times are set on the radial layout; OK is
        // then pressed on either kind of dialog.
        if (picker instanceof DatePickerDialog) {
            ((DatePickerDialog) picker).onDayOfMonthSelected(value.get(Calendar.YEAR), value.get(Calendar.MONTH),
                    value.get(Calendar.DAY_OF_MONTH));
        } else {
            ((RadialPickerLayout) dialog.findViewById(R.id.time_picker)).setTime(
                    new Timepoint(value.get(Calendar.HOUR_OF_DAY), value.get(Calendar.MINUTE)));
        }
        dialog.findViewById(R.id.ok).performClick();
        Device.idle();
    }

    /**
     * Keeps the current seconds; for example, at(8, 12, 5) is 12:05 eight days ahead.
     */
    private static Calendar at(int daysFromNow, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, daysFromNow);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar;
    }

    private static String date(Calendar day) {
        // Calendar months start at zero, hence the +1, giving the unpadded year-month-day form the
        // cards show.
        return day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-" + day.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Reads one field of the card at that child position; the list is newest first, so position 0
     * is the period added last.
     */
    private static String card(TimeActivity screen, int position, int view) {
        RecyclerView list = screen.findViewById(R.id.cardList);
        return ((TextView) list.getChildAt(position).findViewById(view)).getText().toString();
    }

    @Test
    public void aPickedPeriodIsStoredListedNewestFirstAndDeleted() {
        // A row already present before launch; it should end up second in the list and is the one
        // deleted.
        db.addTimeDate(new DateTimeModel("1:00 AM", "2:00 AM", "2026-1-1", "2026-1-2"));
        TimeActivity screen = launch(TimeActivity.class, new Intent(Device.app(), TimeActivity.class));
        // The setters' parent is the toolbar that the fab opens.
        View toolbar = (View) screen.findViewById(R.id.time_from_setter).getParent();
        screen.findViewById(R.id.fabtoolbar_fab).performClick();
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        // From 12:05 eight days ahead to 00:30 nine days ahead; the cards show these times as
        // 12:05 PM and 12:30 AM.
        Calendar from = at(8, 12, 5);
        Calendar to = at(9, 0, 30);
        pick(screen, R.id.time_from_setter, "Timepickerdialog", from);
        pick(screen, R.id.time_to_setter, "Timepickerdialog", to);
        pick(screen, R.id.date_from_setter, "Datepickerdialog", from);
        pick(screen, R.id.date_to_setter, "Datepickerdialog", to);

        // After the fourth pick the screen finishes and starts itself again; the intent it started
        // is launched to see the refreshed list.
        assertTrue(screen.isFinishing());
        screen = launch(TimeActivity.class, shadowOf(screen).getNextStartedActivity());
        assertEquals("Time: 12:05 PM", card(screen, 0, R.id.time_from));
        assertEquals("12:30 AM", card(screen, 0, R.id.time_to));
        assertEquals("Date: " + date(from), card(screen, 0, R.id.date_from));
        assertEquals(date(to), card(screen, 0, R.id.date_to));
        assertEquals("Time: 1:00 AM", card(screen, 1, R.id.time_from));

        ((RecyclerView) screen.findViewById(R.id.cardList)).getChildAt(1).findViewById(R.id.card_view).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Tapping the second card and confirming deletes the older row, leaving only the picked
        // period with its 12:05 PM start.
        Device.idle();
        List<DateTimeModel> rows = db.getAllRows();
        assertEquals(1, rows.size());
        assertEquals("12:05 PM", rows.get(0).getTimeFrom());
    }

    @Test
    public void backHidesTheToolbarOnceThenLeaves() {
        TimeActivity screen = launch(TimeActivity.class, new Intent(Device.app(), TimeActivity.class));
        screen.findViewById(R.id.fabtoolbar_fab).performClick();

        // The first back press hides the toolbar and shows the press-again toast; the second
        // finishes the screen.
        screen.onBackPressed();
        assertEquals(View.GONE, ((View) screen.findViewById(R.id.time_from_setter).getParent()).getVisibility());
        assertEquals(screen.getString(R.string.press_again_back), ShadowToast.getTextOfLatestToast());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theVolumeBarsShowAndSetTheirStreams() {
        AudioManager audio = Device.app().getSystemService(AudioManager.class);
        int[] streams = {AudioManager.STREAM_RING, AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION};
        int[] bars = {R.id.seekBar_Ringtone, R.id.seekBar_Alarm, R.id.seekBar_Notification};
        for (int i = 0; i < streams.length; i++) {
            // Volumes of 2, 3 and 4 so each bar must show its own stream's level; the bar named
            // for the alarm is paired with STREAM_MUSIC.
            audio.setStreamVolume(streams[i], i + 2, 0);
        }
        VolumeControl screen = launch(VolumeControl.class, null);

        for (int i = 0; i < streams.length; i++) {
            SeekBar bar = screen.findViewById(bars[i]);
            assertEquals(i + 2, bar.getProgress());
            assertEquals(audio.getStreamMaxVolume(streams[i]), bar.getMax());
            // Moving a bar sets the stream volume at once, before OK is pressed.
            bar.setProgress(1);
            assertEquals(1, audio.getStreamVolume(streams[i]));
        }
        screen.findViewById(R.id.okbtn).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void chosenSoundsBecomeTheSystemDefaultsOnResumeAndPause() {
        // Registers the provider under the media authority, so these sound URIs report an audio
        // type.
        Device.setUp();
        SharedPreferences picks = PreferenceManager.getDefaultSharedPreferences(Device.app());
        String[] keys = {"ringtone", "notification", "alarm"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Only ringtone and notification get picks (indexes 0 and 1); the alarm's system default
        // is set directly to index 2.
        for (int i = 0; i < keys.length - 1; i++) {
            picks.edit().putString(keys[i], "content://media/internal/audio/media/" + i).commit();
        }
        Uri alarm = Uri.parse("content://media/internal/audio/media/2");
        RingtoneManager.setActualDefaultRingtoneUri(Device.app(), RingtoneManager.TYPE_ALARM, alarm);
        ActivityController<EditPreferences> screen = Robolectric.buildActivity(EditPreferences.class).setup();
        assertEquals(3, screen.get().getPreferenceScreen().getPreferenceCount());
        // the alarm has no pick yet, so its system default stays as it was
        for (int i = 0; i < keys.length; i++) {
            assertEquals(Uri.parse("content://media/internal/audio/media/" + i),
                    RingtoneManager.getActualDefaultRingtoneUri(Device.app(), types[i]));
        }

        // A new alarm pick reaches the system default on pause as well as on resume.
        picks.edit().putString("alarm", "content://media/internal/audio/media/9").commit();
        screen.pause();
        assertEquals(Uri.parse("content://media/internal/audio/media/9"),
                RingtoneManager.getActualDefaultRingtoneUri(Device.app(), RingtoneManager.TYPE_ALARM));
    }
}
