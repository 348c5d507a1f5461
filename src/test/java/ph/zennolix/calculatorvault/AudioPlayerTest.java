/*
 * Robolectric tests drive the hidden-music player the way a user reaches it. A track is placed in
 * the vault with the MusicLockerTest helpers, then the locker list is opened and the track's row
 * tapped. The intent the list fires is built into the player activity. The media shadow is told
 * the track lasts 125000 ms, so the duration label, the seek bar maximum and the elapsed time all
 * have known values. Each test advances the main looper by fixed amounts. It then checks the
 * playing state read from the player's private MediaPlayer, the time labels, the share intent, or
 * the files and index rows left behind.
 */
package ph.zennolix.calculatorvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ph.zennolix.calculatorvault.MusicLockerTest.*;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;


import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import ph.zennolix.calculatorvault.Audio.AudioPlayer;
import ph.zennolix.calculatorvault.activity.MainActivity;
import ph.zennolix.calculatorvault.testing.FakeMediaStore;
import ph.zennolix.calculatorvault.testing.Ui;

/** The hidden-music player: play, pause, seek and times, share, delete, restore. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    /** Hides a 2:05 track, opens the locker and taps it: the player the list starts. */
    static AudioPlayer playerFor(File track) {
        // The duration must be registered before the player opens, because the shadow MediaPlayer
        // knows nothing about an unregistered data source. 125000 ms is the "02:05" end label, and
        // the second argument is a zero preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(125000, 0));
        MainActivity main = openMusicLocker();
        row(main.findViewById(R.id.recyclerView), track.getName()).performClick();
        // Robolectric records started activities instead of launching them, so the recorded intent
        // is built into a real player by hand, carrying the extras the list put in.
        Intent play = shadowOf(main).getNextStartedActivity();
        AudioPlayer player = Robolectric.buildActivity(AudioPlayer.class, play).setup().get();
        // Runs the player's already posted startup work without moving the clock.
        idle(0);
        return player;
    }

    static String text(AudioPlayer player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    static MediaPlayer media(AudioPlayer player) {
        // Reflection on the private field named mediaPlayer lets the tests ask isPlaying directly;
        // renaming that field breaks every test here.
        return ReflectionHelpers.getField(player, "mediaPlayer");
    }

    @Test
    public void playsTheTappedTrackWithSeekBarTimesAndShare() throws Exception {
        AudioPlayer player = playerFor(hidden("one.mp3", "Music/one.mp3"));
        ToggleButton play = player.findViewById(R.id.toggleButton_play);
        SeekBar bar = player.findViewById(R.id.seekBar1);
        play.performClick();
        // After 3500 ms of playing, the start label reads "00:03", so the shown seconds are
        // truncated and not rounded.
        idle(3500);
        assertTrue(media(player).isPlaying());
        assertEquals("02:05", text(player, R.id.textView_end));
        assertEquals("00:03", text(player, R.id.textView_start));
        assertEquals(125000, bar.getMax());

        // Setting progress from code sends no touch events, so the stop-tracking callback is
        // called by hand. 60000 ms plus the 2500 ms idled is 62.5 s, which shows as "01:02".
        bar.setProgress(60000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle(2500);
        assertEquals("01:02", text(player, R.id.textView_start));
        play.performClick();
        assertFalse(media(player).isPlaying());

        Ui.forgetFileProviderRoots();
        player.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(player).getNextStartedActivity();
        // The chooser wraps the send intent, which carries the stream URI. It must use the app's
        // provider authority and end with the expected folder and file name.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("ph.zennolix.calculatorvault.provider", shared.getAuthority());
        assertTrue(shared.getPath().endsWith("/Odos/one.mp3"));
    }

    /** Cancelling Delete/Restore resumes only a track that was playing, with moving times; after the end one tap plays. */
    @Test
    public void aCancelledDialogResumesOnlyWhatWasPlayingAndTheEndResetsPlay() throws Exception {
        AudioPlayer player = playerFor(hidden("one.mp3", "Music/one.mp3"));
        ToggleButton play = player.findViewById(R.id.toggleButton_play);
        // Nothing is playing here, so cancelling the dialog must leave playback stopped.
        player.findViewById(R.id.btnDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        assertFalse(media(player).isPlaying());

        play.performClick();
        // After 1050 ms of play, Restore's dialog opens and is cancelled. The further 2500 ms
        // brings the total to about 3.55 s, and "00:03" shows that playback resumed from where it
        // was, with the label still updating.
        idle(1050);
        player.findViewById(R.id.btnRestore).performClick();
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        idle(2500);
        assertTrue(media(player).isPlaying());
        assertEquals("00:03", text(player, R.id.textView_start));

        // Idling well past the 125 s length plays the track to its end. After that a single tap
        // must start it again, so completion has to reset the toggle.
        idle(125000);
        assertFalse(media(player).isPlaying());
        play.performClick();
        assertTrue(media(player).isPlaying());
    }

    /** The index row goes too (it is keyed by the file's name). */
    @Test
    public void deleteRemovesTheTrackAndItsIndexRow() throws Exception {
        File track = hidden("one.mp3", "Music/one.mp3");
        AudioPlayer player = playerFor(track);
        player.findViewById(R.id.btnDelete).performClick();
        confirmLatestDialog();
        waitFor(player::isFinishing);
        assertFalse(track.exists());
        // The lookup uses the bare file name, the key that hidden() stored.
        assertNull(new ImageDatabaseHelper(player).getRealPath("one.mp3"));
    }

    @Test
    public void restorePutsTheTrackBackWhereItCameFrom() throws Exception {
        // Installed before anything touches the MediaStore, so the insert made by restore is
        // recorded for the check below.
        FakeMediaStore store = FakeMediaStore.install();
        File track = hidden("one.mp3", "Music/one.mp3");
        AudioPlayer player = playerFor(track);
        player.findViewById(R.id.btnRestore).performClick();
        confirmLatestDialog();
        waitFor(player::isFinishing);
        assertFalse(track.exists());
        // hidden() writes the file's own name as its content, so a public file reading "one.mp3"
        // is the vault file moved back to the path its index row recorded.
        assertEquals("one.mp3", read(publicFile("Music/one.mp3")));
        assertEquals(publicFile("Music/one.mp3").getAbsolutePath(), store.paths("audio").get(0));
        assertNull(new ImageDatabaseHelper(player).getRealPath("one.mp3"));
    }
}
