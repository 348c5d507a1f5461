/*
 * Robolectric tests that run SelectAudioActivity over a FakeMediaStore seeded with audio files.
 * Rows are found by file name through statically imported helpers, ticked by tapping, and read
 * back through their toggle. The tests check that the add button hands back only the ticked
 * tracks, in ImageStore.audios. They also check that a search filter keeps hidden ticks, that a
 * new picker starts clear, and that an AudioItem survives a Parcel. One test also returns the
 * picker's result to the Music Locker and follows the import: the vault copy, the index entry and
 * the deletion of the public copy.
 */
package ph.zennolix.calculatorvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ph.zennolix.calculatorvault.MusicLockerTest.*;

import android.content.Intent;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

import ph.zennolix.calculatorvault.Audio.AudioItem;
import ph.zennolix.calculatorvault.Audio.SelectAudioActivity;
import ph.zennolix.calculatorvault.activity.MainActivity;
import ph.zennolix.calculatorvault.testing.FakeMediaStore;
import ph.zennolix.calculatorvault.widget.ImageStore;

/** The picker of the device's music and the import of what it hands back into the Music Locker. */
@RunWith(RobolectricTestRunner.class)
public class AudioPickerTest {

    /**
     * Waits until the adapter is set, so callers can count rows and look them up by name right
     * away.
     */
    static RecyclerView open(SelectAudioActivity picker) {
        RecyclerView list = picker.findViewById(R.id.rcMusicList);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /**
     * Tapping a row's content area is how every test ticks or unticks a track.
     */
    static void tap(RecyclerView list, String name) {
        row(list, name).findViewById(R.id.rlContent).performClick();
    }

    /**
     * A row's tick is read from the checked state of its ToggleButton.
     */
    static boolean ticked(RecyclerView list, String name) {
        return ((ToggleButton) row(list, name).findViewById(R.id.toggleButton1)).isChecked();
    }

    /** The test's storage folder is named after the test: no "Music" in this class's name (the import looks for it). */
    @Test
    public void pickedTracksMoveIntoTheVaultAndTheIndex() throws Exception {
        // Only one.mp3 and two.mp3 get picked; three.mp3 is the control that must stay public and
        // out of the vault.
        FakeMediaStore store = FakeMediaStore.install();
        for (String name : new String[]{"one.mp3", "two.mp3", "three.mp3"}) {
            store.add("audio", "Music", name, "audio/mpeg", name.getBytes());
        }
        MainActivity main = openMusicLocker();
        main.findViewById(R.id.btnaddmusic).performClick();
        // The add button starts the picker for a result; its intent builds the picker, and its
        // reply is later fed back through receiveResult.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SelectAudioActivity.class.getName(), pick.getComponent().getClassName());

        SelectAudioActivity picker = Robolectric.buildActivity(SelectAudioActivity.class, pick).setup().get();
        RecyclerView list = picker.findViewById(R.id.rcMusicList);
        // Waits for the second row as well as the adapter, since both tracks are tapped next.
        waitFor(() -> list.getAdapter() != null && row(list, "two.mp3") != null);
        tap(list, "one.mp3");
        tap(list, "two.mp3");
        picker.findViewById(R.id.addmusic).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        File vault = StorageUtils.audioFolder;
        // Waits for both the vault copy and the confirmation dialog with this exact title before
        // going on.
        waitFor(() -> new File(vault, "two.mp3").exists() && ShadowDialog.getLatestDialog() instanceof SweetAlertDialog
                && "Delete File from public directory!".equals(((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText()));
        // After further idling the dialog must still be up, so it is not dismissed by itself.
        idle(500);
        SweetAlertDialog confirm = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("the public-copy confirmation stays up", confirm.isShowing());
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Confirming asks the store to delete exactly the two picked public copies;
        // approveDeleteRequest then grants that request.
        assertEquals(2, store.requestedDeletes().size());
        store.approveDeleteRequest();

        // Each file was seeded with its own name's bytes, so the vault copies must read back as
        // their names.
        assertEquals("one.mp3", read(new File(vault, "one.mp3")));
        assertEquals("two.mp3", read(new File(vault, "two.mp3")));
        assertFalse(new File(vault, "three.mp3").exists());
        ImageDatabaseHelper index = new ImageDatabaseHelper(main);
        // The index maps each vault name to the public path it came from, relative to storage.
        assertEquals("Music/one.mp3", index.getRealPath("one.mp3"));
        assertEquals("Music/two.mp3", index.getRealPath("two.mp3"));
        // Only the picked public copy is gone; the unpicked one remains, and the store lists one
        // audio entry.
        assertFalse(publicFile("Music/one.mp3").exists());
        assertTrue(publicFile("Music/three.mp3").exists());
        assertEquals(1, store.paths("audio").size());
        assertTrue(row(main.findViewById(R.id.recyclerView), "two.mp3") != null);
    }

    @Test
    public void searchFiltersTheListAndATrackUntickedAfterASearchIsNotHandedBack() throws Exception {
        FakeMediaStore store = FakeMediaStore.install();
        // The names are chosen so that the search "t" matches two.mp3 and ten.mp3 but not one.mp3.
        for (String name : new String[]{"one.mp3", "two.mp3", "ten.mp3"}) {
            store.add("audio", "Music", name, "audio/mpeg", name.getBytes());
        }
        SelectAudioActivity picker = Robolectric.buildActivity(SelectAudioActivity.class).setup().get();
        RecyclerView list = open(picker);
        assertEquals(3, list.getAdapter().getItemCount());
        tap(list, "one.mp3");
        tap(list, "ten.mp3");

        ((EditText) picker.findViewById(R.id.edtMname)).setText("t");
        // Filtering leaves two rows, and one.mp3 is hidden while still ticked.
        assertEquals(2, list.getAdapter().getItemCount());
        assertNull(row(list, "one.mp3"));
        assertTrue(ticked(list, "ten.mp3"));
        // Unticking ten.mp3 in the filtered list leaves only the hidden one.mp3 ticked, so that is
        // all the add button hands back.
        tap(list, "ten.mp3");
        picker.findViewById(R.id.addmusic).performClick();

        assertEquals(1, ImageStore.audios.size());
        assertEquals("one.mp3", ImageStore.audios.get(0).title);
    }

    /** Ticks of an earlier picker don't show again (they would not be handed back). */
    @Test
    public void aNewPickerStartsWithNothingTicked() throws Exception {
        // One track with a single byte is enough for a pick.
        FakeMediaStore.install().add("audio", "Music", "one.mp3", "audio/mpeg", new byte[]{1});
        SelectAudioActivity first = Robolectric.buildActivity(SelectAudioActivity.class).setup().get();
        tap(open(first), "one.mp3");
        first.findViewById(R.id.addmusic).performClick();
        assertEquals(1, ImageStore.audios.size());

        SelectAudioActivity second = Robolectric.buildActivity(SelectAudioActivity.class).setup().get();
        RecyclerView list = open(second);
        // Although the first picker left one.mp3 in ImageStore.audios, the new list shows it
        // unticked; adding with nothing ticked then empties the list instead of keeping the old
        // pick.
        assertFalse(ticked(list, "one.mp3"));
        second.findViewById(R.id.addmusic).performClick();
        assertTrue(ImageStore.audios.isEmpty());
    }

    /** A picked track handed on through a Parcel (an intent or saved state) comes back whole. */
    @Test
    public void aPickedTrackComesBackWholeFromAParcel() throws Exception {
        FakeMediaStore.install().add("audio", "Music", "one.mp3", "audio/mpeg", new byte[]{1});
        SelectAudioActivity picker = Robolectric.buildActivity(SelectAudioActivity.class).setup().get();
        tap(open(picker), "one.mp3");
        picker.findViewById(R.id.addmusic).performClick();
        AudioItem picked = ImageStore.audios.get(0);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(picked, 0);
        // Rewinding to the start is needed before reading back what was just written.
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();

        assertEquals(picked.getContentUri(), back.getContentUri());
        assertEquals(picked.albumArt, back.albumArt);
        assertEquals(picked.duration, back.duration);
        // The track was ticked when picked, so its selected flag must survive the round trip.
        assertTrue(back.isSelected());
        assertEquals(picked.visible, back.visible);
        assertEquals(picked.flagged, back.flagged);
    }
}
