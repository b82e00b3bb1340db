/*
 * Drives the running MIDlet through AppController in the headless emulator and checks which screen
 * or dialog each command or key brings up. Tests run in name order because the quit test confirms
 * exit and ends the MIDlet for any test after it. Each test first returns to the main menu through
 * mainMenu, which sends command 0 when another screen shows and waits for GameScreen.state 4.
 * Dialog commands are checked through a ByteHandler that records every byte it is handed.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Navigation through AppController: main menu, dialogs, About, exit (runs last: it ends the MIDlet). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ControllerTest {
	/**
	 * Set once in start and shared by every test.
	 */
	static AppController app;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		app = AppController.midlet;
	}

	static GameScreen mainMenu() throws Exception {
		if (!(Phone.current() instanceof GameScreen))
			app.handleCommand(0, null);
		Phone.until("main menu", new Phone.Check() {
			public boolean ok() {
				// Both are required: the GameScreen must be current and its state must have
				// reached 4.
				return GameScreen.state == 4 && Phone.current() instanceof GameScreen;
			}
		});
		return (GameScreen) Phone.current();
	}

	static BaseScreen dialog(String text) throws Exception {
		BaseScreen dialog = (BaseScreen) Phone.waitFor(BaseScreen.class);
		// The dialog's text is all its item texts joined by newlines.
		assertEquals(text, Phone.text(dialog));
		return dialog;
	}

	/** A person's key press: the main menu's 200 ms tick takes each key before the next. */
	static void press(GameScreen screen, int key) throws Exception {
		screen.keyPressed(key);
		screen.keyReleased(key);
		// 300 ms is longer than the 200 ms tick, so each key is taken before the next one is
		// pressed.
		Thread.sleep(300);
	}

	static class Handler implements ByteHandler {
		/**
		 * Bytes are kept in arrival order, so Vector.toString gives e.g. "[3, 3]" after two
		 * commands.
		 */
		Vector got = new Vector();

		public void handleByte(byte value) {
			got.addElement(new Byte(value));
		}
	}

	@Test
	public void aboutPaintsAndItsSoftKeyGoesBack() throws Exception {
		mainMenu().handleKey(112);
		AboutScreen about = (AboutScreen) Phone.waitFor(AboutScreen.class);
		about.paint(Image.createImage(240, 320).getGraphics());
		about.keyPressed(AppConfig.softKeyLeft);
		Phone.waitFor(GameScreen.class);
	}

	@Test
	public void dialogSoftKeyReturnsToCallerAndHandsCommandToHandler() throws Exception {
		mainMenu();
		Handler handler = new Handler();
		app.showScreen(68, new Object[] { "Title", "Text", "1", new byte[] { 3 }, new byte[] { 1 }, null, handler });
		dialog("Text").keyPressed(AppConfig.softKeyLeft);
		// The left soft key hands the handler 3, the byte given in the fourth argument.
		assertEquals("[3]", handler.got.toString());
		Phone.waitFor(GameScreen.class);

		app.showConfirm("Sure?", handler);
		dialog("Sure?").keyPressed(AppConfig.softKeyLeft); // Да (60) is handed on as 3
		assertEquals("[3, 3]", handler.got.toString());
		Phone.waitFor(GameScreen.class);
	}

	@Test
	public void mainMenuCommandsReachTheirScreens() throws Exception {
		mainMenu().handleKey(89);
		Phone.waitFor(SubscribeScreen.class);
		mainMenu().handleKey(24);
		Phone.waitFor(ItemListScreen.class);
		mainMenu().handleKey(71);
		((PlayerCanvas) Phone.waitFor(PlayerCanvas.class)).handleCommand((byte) 22); // Навигация > Искать
		Phone.waitFor(GameScreen.class);
	}

	@Test
	public void mainMenuSoftKeyMenuMovesAndChooses() throws Exception {
		final GameScreen menu = mainMenu();
		press(menu, AppConfig.softKeyLeft); // opens the menu
		// UP from the first command wraps round to the last one.
		press(menu, menu.getKeyCode(Canvas.UP)); // wraps round to the last command: exit
		press(menu, menu.getKeyCode(Canvas.FIRE));
		dialog(AppConfig.exitConfirmMessage).keyPressed(AppConfig.softKeyRight); // Нет
		Phone.waitFor(GameScreen.class);
		// After the right soft key the MIDlet is still the current one.
		assertSame(app, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void mainMenuUnavailableSectionAnswersWithDialogAndGivesKeysBack() throws Exception {
		final GameScreen menu = mainMenu();
		menu.handleKey(20); // screen 8: not in this program
		dialog("\u042d\u0442\u043e\u0442 \u0440\u0430\u0437\u0434\u0435\u043b \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d.").keyPressed(AppConfig.softKeyLeft);
		Phone.waitFor(GameScreen.class);
		Phone.until("the main menu takes keys again", new Phone.Check() {
			public boolean ok() {
				// The keys come back only once messageVisible is false, which may happen after the
				// GameScreen shows again.
				return !menu.messageVisible;
			}
		});
	}

	@Test
	public void quitConfirmedSavesSettingsThatTheNextStartReads() throws Exception {
		mainMenu().handleKey(2);
		// Set after exit is asked for but before it is confirmed, so these values are the ones
		// saved on quit.
		PlayerCanvas.repeatMode = 2;
		PlayerCanvas.backlightMode = 0;
		dialog(AppConfig.exitConfirmMessage).keyPressed(AppConfig.softKeyLeft); // Да
		Phone.until("MIDlet destroyed", new Phone.Check() {
			public boolean ok() {
				return MIDletBridge.getCurrentMIDlet() != app;
			}
		});

		// the next start: a fresh AppConfig2 read by GameScreen.loadScreen(0)
		Field instance = AppConfig2.class.getDeclaredField("instance");
		// Clearing the singleton forces the next read to come from storage rather than from the
		// object in memory.
		instance.setAccessible(true);
		instance.set(null, null);
		// Set to other values, so the asserts below prove loadScreen(0) read the saved 2 and 0.
		PlayerCanvas.repeatMode = 1;
		PlayerCanvas.backlightMode = 1;
		new GameScreen(app).loadScreen(0);
		assertEquals(2, PlayerCanvas.repeatMode);
		assertEquals(0, PlayerCanvas.backlightMode);
	}
}
