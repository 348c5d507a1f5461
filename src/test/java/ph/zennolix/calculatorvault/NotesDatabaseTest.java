package ph.zennolix.calculatorvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotesDatabaseTest {

    @Test
    public void addsEditsListsAndDeletesNotes() {
        NotesDatabaseHelper db = new NotesDatabaseHelper(RuntimeEnvironment.getApplication(), "VaultData");
        assertTrue(db.insertNote("first", "Jan 1,10:00 AM"));
        assertTrue(db.insertNote("second", "Jan 2,10:00 AM"));
        assertFalse("the same text twice is refused", db.insertNote("first", "Jan 3,10:00 AM"));

        db.updateNote("first", "first, edited", "Jan 4,10:00 AM");
        ArrayList<ListOption> notes = db.getAllNotes();
        assertEquals(2, notes.size());
        assertEquals("first, edited", notes.get(0).name);
        assertEquals("Jan 4,10:00 AM", notes.get(0).subtitle);

        db.deleteNote("second");
        notes = db.getAllNotes();
        assertEquals(1, notes.size());
        assertEquals("first, edited", notes.get(0).name);
    }
}
