import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Frees a player that stopped on an error.
public class SoundListener implements PlayerListener {
    public void playerUpdate(Player player, String event, Object eventData) {
        if (PlayerListener.ERROR.equals(event)) {
            player.close();
        }
    }
}
