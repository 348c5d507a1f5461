/*
 * Tests the Notes Locker: the list in MainActivity and the ViewNoteActivity screen that creates,
 * edits and reacts to the phone being turned face down. Each check reads both the titles on screen
 * and the notes stored in the NotesDatabaseHelper database "VaultData". save builds
 * ViewNoteActivity from a given Intent, types the text and taps Save. When the locker is open,
 * save then pauses and resumes it so the list reloads. Opening the locker and confirming dialogs
 * reuse DocumentLockerTest's static helpers.
 */
package ph.zennolix.calculatorvault.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import ph.zennolix.calculatorvault.ListOption;
import ph.zennolix.calculatorvault.NotesDatabaseHelper;
import ph.zennolix.calculatorvault.R;
import ph.zennolix.calculatorvault.activity.MainActivity;
import ph.zennolix.calculatorvault.activity.ViewNoteActivity;

/** Secret notes: the Notes Locker's list and the note screen. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    /**
     * Notes are stored in the database named "VaultData" under this application, and stored()
     * reads back from it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that never open the locker. save then skips reloading the list, and
     * titles() cannot be used.
     */
    ActivityController<MainActivity> home;

    @Test
    public void addEditAndDeleteANote() throws Exception {
        home = DocumentLockerTest.openLocker(R.id.lay_notes);
        MainActivity main = home.get();
        main.findViewById(R.id.lay_addNote).performClick();
        // The list starts the note screen with a plain start. The activity is finishing after
        // Save, which sends the user back to the list.
        assertTrue(save(shadowOf(main).getNextStartedActivity(), "Buy milk").isFinishing());
        assertEquals(List.of("Buy milk"), titles());
        assertEquals(List.of("Buy milk"), stored());

        RecyclerView list = main.findViewById(R.id.recyclerview);
        list.getChildAt(0).performClick();
        // Tapping a row starts the note screen for a result, carrying that note's extras, so
        // saving edits the note instead of adding one.
        save(shadowOf(main).getNextStartedActivityForResult().intent, "Buy oat milk");
        // Titles are cut to ten characters plus "...": "Buy oat milk" shows as "Buy oat mi...",
        // while "Buy milk", at eight characters, shows whole.
        assertEquals(List.of("Buy oat mi..."), titles());
        assertEquals(List.of("Buy oat milk"), stored());

        // Each row has its own delete button, and the deletion happens only after the SweetAlert
        // confirmation.
        list.getChildAt(0).findViewById(R.id.btn_delete).performClick();
        DocumentLockerTest.confirm();
        assertEquals(List.of(), titles());
        assertEquals(List.of(), stored());
    }

    @Test
    public void aNoteCannotTakeTheTextOfAnother() {
        NotesDatabaseHelper db = new NotesDatabaseHelper(app, "VaultData");
        db.insertNote("one", "Jan 1,10:00 AM");
        db.insertNote("two", "Jan 2,10:00 AM");
        // These extras identify the existing note "two". Saving the text "one" would duplicate the
        // other note's text, so the update is refused with a toast.
        save(new Intent().putExtra("message", "two").putExtra("date", "Jan 2,10:00 AM").putExtra("Dbnumber", "VaultData"), "one");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error updating note."));
        // A new note with text that is already stored is refused too. The database keeps both
        // notes in their original order.
        save(new Intent().putExtra("new", true).putExtra("Dbnumber", "VaultData"), "one");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error saving note."));
        assertEquals(List.of("one", "two"), stored());
    }

    @Test
    public void turningThePhoneFaceDownOnANoteRunsTheChosenAction() {
        // Turns the face-down feature on and chooses the action at position 0, which, as asserted
        // below, starts an Intent with the home category.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("faceDown", true).putInt("selectedPos", 0).commit();
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is added before the activity is built, so the activity finds an accelerometer
        // when it registers its listener.
        shadowOf(sensors).addSensor(accelerometer);
        ViewNoteActivity note = Robolectric.buildActivity(ViewNoteActivity.class,
                new Intent().putExtra("new", true).putExtra("Dbnumber", "VaultData")).setup().get();
        // A z reading of -9.5 is gravity pointing out of the screen's back, which means the phone
        // lies face down. A phone lying face up reads about +9.8.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0f, 0f, -9.5f}).build());
        assertTrue(shadowOf(note).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    /** The note screen as the list opens it: type the text, Save, and back to the list. */
    ViewNoteActivity save(Intent intent, String text) {
        // setClass lets a test pass a bare Intent, such as one built from extras only, and still
        // open ViewNoteActivity.
        intent.setClass(app, ViewNoteActivity.class);
        ViewNoteActivity note = Robolectric.buildActivity(ViewNoteActivity.class, intent).setup().get();
        ((EditText) note.findViewById(R.id.textView_note)).setText(text);
        note.findViewById(R.id.btn_save).performClick();
        if (home != null) {
            // Pausing and resuming the locker is how the list reloads after a save, as it does
            // when the user returns to it.
            home.pause().resume();
            DocumentLockerTest.idle();
        }
        return note;
    }

    List<String> titles() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = home.get().findViewById(R.id.recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads the laid-out rows' textView1, which is the shortened title, not the full text.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.textView1)).getText().toString());
        }
        return titles;
    }

    List<String> stored() {
        List<String> notes = new ArrayList<>();
        // Opens a new helper each call, so this shows what the database holds now rather than any
        // cached list.
        for (ListOption note : new NotesDatabaseHelper(app, "VaultData").getAllNotes()) {
            notes.add(note.name);
        }
        return notes;
    }
}
