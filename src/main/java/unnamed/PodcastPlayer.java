/*
 * Plays a stored podcast through MMAPI. startPlayback checks the content type against Manager's
 * supported types, loads the stored text, wraps its bytes in a stream, and takes a Player through
 * realize, prefetch and start. Only one Player is kept: a new play is refused while it is started,
 * and stop releases it. As the registered listener, playerUpdate sets the ticker on the display
 * given to play when playback starts, and clears it on stop or end of media.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import nc.NewsCopier;

public final class PodcastPlayer implements PlayerListener {
	private Player player = null;
	public int state = 0;
	private Displayable display = null;

	/**
	 * Exact, case-sensitive match against every type that Manager reports for all protocols,
	 * selected by the null argument.
	 */
	public static boolean isContentTypeSupported(String podType) {
		boolean isSupported = false;
		String[] supportedFormats = null;
		int i = 0;
		supportedFormats = Manager.getSupportedContentTypes(null);
		for (i = supportedFormats.length-1; i >= 0; i-=1) {
			if (supportedFormats[i].equals(podType)) {
				isSupported = true;
				break;
			}
		}
		return isSupported;
	}

	public final boolean play(String podcastFile, String podcastType,
			Displayable newDisplay) {
		boolean ok = false;
		ok = startPlayback(podcastFile, podcastType, newDisplay);
		return ok;
	}

	public final void stop() {
		stopPlayback();
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		// Events are compared by reference with the PlayerListener constants.
		if (event == PlayerListener.STARTED) {
			NewsCopier.setTicker("Playing Podcast...", display);
		} else if (event == PlayerListener.STOPPED) {
			NewsCopier.setTicker("", display);
		} else if (event == PlayerListener.END_OF_MEDIA) {
			NewsCopier.setTicker("", display);
		}
	}

	private boolean startPlayback(String podcastFile, String podcastType,
			Displayable newDisplay) {
		boolean ok = false;
		StringHolder helper = null;
		boolean supported = false;
		supported = isContentTypeSupported(podcastType);
		if (!supported) {
			return false;
		}
		display = newDisplay;
		try {
			if (player != null) {
				if (player.getState() == Player.STARTED) {
					ok = false;
					return false;
				}
				// A player left at the end of its media is released before the next one.
				player.close();
			}
			helper = new StringHolder();
			ok = false;
			ok = RecordStoreHelper.loadText(podcastFile, helper);
			if (!ok) {
				return false;
			} else {
				ok = true;
			}
			ByteArrayInputStream streamReader = null;
			// getBytes converts the loaded text using the platform default encoding.
			streamReader = new ByteArrayInputStream(helper.value.getBytes());
			player = Manager.createPlayer(streamReader, podcastType);
			player.addPlayerListener(this);
			// MMAPI requires the player to move through realize and prefetch before start. Any
			// failure in these steps closes the player and returns false.
			player.realize();
			player.prefetch();
			player.start();
			ok = true;
		} catch (Exception ex) {
			if (player != null) {
				player.close();
			}
			ok = false;
		}
		return ok;
	}

	/**
	 * Exceptions from stop or close are swallowed. The closed player stays in the field, and
	 * startPlayback closes it again before the next play.
	 */
	private void stopPlayback() {
		if (player != null) {
			try {
				player.stop();
				player.close();
			} catch (Exception ex) {
			}
		}
		return;
	}

}
