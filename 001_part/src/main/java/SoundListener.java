/*
 * SoundPlayer attaches it to each player that play creates, once setListener has been called.
 */
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// The sound player's listener; it acts on no event.
public class SoundListener implements PlayerListener {
    public void playerUpdate(Player player, String event, Object eventData) {
    }
}
