package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

/**
 * Stand-in for the phone's media manager (MMAPI, JSR-135). MicroEmulator 2.0.4's own players
 * report no state, no duration and no VolumeControl, so this one hands out SoundPlayers that
 * behave as a phone's do. It shadows the emulator's Manager by coming first on the class path.
 */
public final class Manager {

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		return new SoundPlayer(stream, type);
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		InputStream stream = Connector.openInputStream(locator);
		try {
			return new SoundPlayer(stream, locator.endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
		} finally {
			stream.close();
		}
	}
}
