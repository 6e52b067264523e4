/*
 * Holds one MMAPI Player at a time. play closes any previous player, then builds, realizes and
 * starts a new one from a MIDI resource. The other methods act on that current player; each does
 * nothing without one and ignores player errors.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays one sound at a time. Sound id n is the MIDI resource "/n.mid"; a missing one plays
// nothing.
public class SoundPlayer {
    private Player player;
    private SoundListener listener;

    /**
     * Applies only to players created after this call.
     */
    public void setListener(SoundListener soundListener) {
        listener = soundListener;
    }

    public void play(int id, boolean loop) {
        // Closing first keeps at most one player, so a missing resource or a failed start leaves
        // no player at all.
        close();
        InputStream in = SoundPlayer.class.getResourceAsStream("/" + id + ".mid");
        if (in == null) {
            return;
        }
        try {
            player = Manager.createPlayer(in, "audio/midi");
            if (listener != null) {
                player.addPlayerListener(listener);
            }
            player.realize();
            if (loop) {
                // A loop count of -1 repeats the sound until it is stopped.
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Exception e) {
            // A partly built player is closed, so later calls find none.
            close();
        }
    }

    // Position of the current sound in milliseconds, 0 without one
    public int getPosition() {
        if (player == null) {
            return 0;
        }
        // getMediaTime is in microseconds, so 2,500,000 becomes 2500.
        return (int) (player.getMediaTime() / 1000);
    }

    // Fetches the current sound ahead, so that its next start is quick
    public void prepare() {
        try {
            if (player != null) {
                player.prefetch();
            }
        } catch (Exception e) {
        }
    }

    // Pauses the sound where it is
    public void pause() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    public void resume() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
        }
    }

    // Stops the sound and rewinds it
    public void suspend() {
        try {
            if (player != null) {
                player.stop();
                // Rewinding to 0 makes the next resume start from the beginning.
                player.setMediaTime(0);
            }
        } catch (Exception e) {
        }
    }

    // Stops the sound and frees what it holds; the player stays to be rewound and started again
    public void reset() {
        try {
            if (player != null) {
                player.stop();
                player.deallocate();
            }
        } catch (Exception e) {
        }
    }

    // Closes the player; only play makes a new one
    private void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
