/*
 * Boots the phone and, once GameScreen.state is 4 with a GameScreen shown, expects PlayerCanvas to
 * hold AppConfig2's stored volume and repeat mode with volume level 50, and AppConfig.serverUrl to
 * point at Phone.server's local port.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void startsAtMainMenuWithSettingsReadIntoThePlayer() throws Exception {
		Phone.until("main menu", new Phone.Check() {
			public boolean ok() {
				return GameScreen.state == 4 && Phone.current() instanceof GameScreen;
			}
		});
		// AppConfig2's stored values, not PlayerCanvas's own defaults (volume 100)
		assertEquals(Integer.parseInt(AppConfig2.getInstance().volume), PlayerCanvas.volume);
		assertEquals(50, PlayerCanvas.volumeLevel);
		assertEquals(Byte.parseByte(AppConfig2.getInstance().repeatMode), PlayerCanvas.repeatMode);
		assertEquals("http://127.0.0.1:" + Phone.server.getPort(), AppConfig.serverUrl);
	}
}
