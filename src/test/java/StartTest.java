import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	@Test
	public void startsAtMainMenuWithSettingsFromRms() throws Exception {
		Phone.until("main menu", new Phone.Check() {
			public boolean ok() {
				return GameScreen.state == 4;
			}
		});
		assertEquals(1, PlayerCanvas.repeatMode);
	}
}
