/*
 * Builds every screen once in startApp, then switches between them by numeric id through
 * showScreen, keeping a back stack in history that setCurrentScreen and goBack maintain together.
 * Dialogs are throwaway BaseScreens pushed like any other screen, and picking one of their soft
 * keys pops the dialog before its handler runs. Screens pass soft-key choices to handleCommand,
 * and the exit dialog answers through handleByte, which saves the player's statics and quits. The
 * static midlet and display are set only in startApp, so the static helpers work only after it has
 * run.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the screens, shows them by id, keeps the way back to the screen that
 * opened the current one, shows the dialogs, and saves the player's settings on exit.
 */
public class AppController extends MIDlet implements ByteHandler {
	public static AppController midlet;
	public static Display display;
	public static boolean quitRequested = false;
	public static boolean playbackStopped = true;

	// 分类列表返回时显示的屏幕
	public Displayable listScreen;
	private GameScreen gameScreen;
	private PlayerCanvas playerCanvas;
	private ScanScreen scanScreen;
	private SortMenuScreen sortMenuScreen;
	private ItemListScreen itemListScreen;
	private SubscribeScreen subscribeScreen;
	private AboutScreen aboutScreen;
	private DownloadScreen downloadScreen;
	private SearchScreen searchScreen;
	private Displayable current;
	private Vector history = new Vector();

	protected void startApp() {
		// A second startApp, as after a pause, finds the screens already built and keeps them.
		if (gameScreen != null)
			return;
		midlet = this;
		quitRequested = false;
		display = Display.getDisplay(this);
		String server = getAppProperty("MPlayer-Server");
		if (server != null)
			AppConfig.serverUrl = server.trim();
		gameScreen = new GameScreen(this);
		gameScreen.loadScreen(0);
		setCurrentScreen(gameScreen);
		playerCanvas = new PlayerCanvas(this);
		listScreen = playerCanvas;
		scanScreen = new ScanScreen(this);
		// The instance is not kept here; sortMenuScreen is set only through registerScreen.
		new SortMenuScreen(this);
		itemListScreen = new ItemListScreen(this);
		subscribeScreen = new SubscribeScreen(this);
		aboutScreen = new AboutScreen(this);
		downloadScreen = new DownloadScreen(this);
		searchScreen = new SearchScreen(this);
		GameScreen.state = 4;
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public static void quit() {
		midlet.notifyDestroyed();
	}

	public void registerScreen(SortMenuScreen screen) {
		sortMenuScreen = screen;
	}

	/** Shows a screen, remembering the one it replaces as the way back. */
	public void setCurrentScreen(Displayable screen) {
		// Returns only when the screen is both recorded as current and actually on the display, so
		// re-showing a screen the display has lost still works.
		if (screen == current && display.getCurrent() == screen)
			return;
		// Showing a screen that is already in the back stack cuts the stack back to before it, so
		// no loop builds up: with history [A, B, C] and current D, showing B leaves [A], and Back
		// then goes to A.
		int index = history.indexOf(screen);
		if (index >= 0)
			history.setSize(index);
		else if (current != null && current != screen)
			history.addElement(current);
		current = screen;
		display.setCurrent(screen);
	}

	public void goBack() {
		// With nothing to go back to, falls back to the main screen.
		if (history.isEmpty()) {
			setCurrentScreen(gameScreen);
			return;
		}
		// The popped screen is set directly, not through setCurrentScreen, so the screen being
		// left is not pushed again.
		current = (Displayable) history.lastElement();
		history.removeElementAt(history.size() - 1);
		display.setCurrent(current);
	}

	public void refresh() {
		if (current instanceof Canvas)
			((Canvas) current).repaint();
	}

	public void showScreen(int id) {
		showScreen(id, null);
	}

	public void showScreen(int id, Object args) {
		// Ids 5 and 68, and 6 when given arguments, read them from this array by index.
		Object[] data = args instanceof Object[] ? (Object[]) args : null;
		switch (id) {
		case 4:
		case 9:
			setCurrentScreen(gameScreen);
			break;
		case 5:
			setCurrentScreen(searchScreen);
			searchScreen.search((String) data[0], (String) data[1]);
			break;
		case 6:
			setCurrentScreen(playerCanvas);
			// With no arguments the player is started with -1, null, "" and -1.
			if (data == null)
				playerCanvas.startPlayback(-1, null, "", -1);
			else
				playerCanvas.startPlayback(((Integer) data[0]).intValue(), (Vector) data[1], (String) data[2], ((Integer) data[3]).intValue());
			break;
		case 13:
			setCurrentScreen(scanScreen);
			scanScreen.initScan();
			break;
		case 14:
			itemListScreen.reloadList();
			break;
		case 42:
		case 43:
		case 44:
			// Maps 42 to field 8 (artist), 43 to 11 (genre) and 44 to 9 (album), the fields
			// getCategoryNames groups by.
			sortMenuScreen.loadCategory(id == 42 ? 8 : id == 44 ? 9 : 11);
			setCurrentScreen(sortMenuScreen);
			break;
		case 68:
			showDialog((String) data[0], (String) data[1], (byte[]) data[3], (byte[]) data[4], (ByteHandler) data[6]);
			break;
		case 69:
			setCurrentScreen(aboutScreen);
			break;
		case 98:
			subscribeScreen.refresh(AppConfig.serviceInfo);
			setCurrentScreen(subscribeScreen);
			break;
		case 99:
			// The exit question: its soft key 60 reaches handleByte as 3, which saves and quits.
			showDialog(AppConfig.infoTitle, AppConfig.exitConfirmMessage, new byte[] { 60 }, new byte[] { 61 }, this);
			break;
		default:
			showDialog(AppConfig.infoTitle, "\u042d\u0442\u043e\u0442 \u0440\u0430\u0437\u0434\u0435\u043b \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d.", new byte[] { 3 }, null, null);
		}
	}

	/**
	 * Dialog 68: a title and a text with soft keys labelled from AppConfig.menuLabels. A
	 * command returns to the caller and is handed to the handler (Да, 60, as 3).
	 */
	private void showDialog(String title, String text, byte[] left, byte[] right, final ByteHandler handler) {
		BaseScreen dialog = new BaseScreen(false) {
			public void onCommand(int command, Object item) {
				// Leaving the dialog first means a handler that shows another screen is not undone
				// by this goBack.
				goBack();
				if (handler != null)
					handler.handleByte((byte) (command == 60 ? 3 : command));
			}
		};
		dialog.setTitle(title);
		// Each line of the text becomes its own non-selectable label.
		String[] lines = StringUtil.split(text, "\n");
		for (int i = 0; i < lines.length; i++) {
			LabelField field = new LabelField();
			field.text = lines[i];
			field.selectable = false;
			dialog.append(field);
		}
		dialog.setSoftKeys(left, right);
		setCurrentScreen(dialog);
	}

	public void showConfirm(String text, ByteHandler handler) {
		showDialog(AppConfig.infoTitle, text, new byte[] { 60 }, new byte[] { 61 }, handler);
	}

	public static void showAlert(String text) {
		showAlert(AppConfig.infoTitle, text, new byte[] { 3 }, null, null);
	}

	/** Asks whether to order; the handler gets 64 for yes. */
	public static void showAlert(String text, ByteHandler handler) {
		showAlert(AppConfig.infoTitle, text, new byte[] { 64 }, new byte[] { 61 }, handler);
	}

	public static void showAlert(String title, String text, byte[] left, byte[] right, ByteHandler handler) {
		midlet.showDialog(title, text, left, right, handler);
	}

	/** Soft-key commands that the screens hand on: 0 main menu, 1 back, 2 exit or download. */
	public void handleCommand(int command, Object arg) {
		// The download target is set and the screen prepared before the screen is shown and its
		// thread started.
		if (command == 2 && arg instanceof Object[]) {
			downloadScreen.next = (ItemRequest) ((Object[]) arg)[0];
			downloadScreen.prepare();
			setCurrentScreen(downloadScreen);
			downloadScreen.startDownloadThread();
		} else if (command == 2) {
			showScreen(99);
		} else if (command == 1) {
			goBack();
		} else {
			// 0 means the main menu; any other command is passed on as a screen id.
			showScreen(command == 0 ? 4 : command);
		}
	}

	/** Clears the download cache: deletes the partial file (name.tmp) of each unfinished queue item. */
	public void runBackgroundTask() {
		Hashtable items = ItemStore.getInstance().loadAll();
		// Queue items are read by the keys "1" up to the item count.
		for (int i = 1; i <= items.size(); i++) {
			DownloadItem item = (DownloadItem) items.get("" + i);
			if (!"100%".equals(item.progress)) {
				try {
					// The partial file is the path up to its first dot plus ".tmp": "song.mp3"
					// gives "song.tmp".
					StringUtil.getStorage().deleteKey(item.path.substring(0, item.path.indexOf('.')) + ".tmp");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		showAlert("\u041a\u044d\u0448-\u043f\u0430\u043c\u044f\u0442\u044c \u043e\u0447\u0438\u0449\u0435\u043d\u0430.");
	}

	/** Exit confirmed: saves the player's settings and quits. */
	public void handleByte(byte value) {
		// Only 3, the translated yes of the exit dialog, saves and quits.
		if (value != 3)
			return;
		AppConfig2 config = AppConfig2.getInstance();
		config.repeatMode = String.valueOf(PlayerCanvas.repeatMode);
		config.volume = String.valueOf(PlayerCanvas.volume);
		config.playlistType = String.valueOf(PlayerCanvas.playlistType);
		config.searchQuery = PlayerCanvas.searchQuery;
		config.backlightMode = String.valueOf(PlayerCanvas.backlightMode);
		config.save();
		quit();
	}
}
