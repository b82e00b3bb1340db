/*
 * Drives the app's network features as a user would, against the local ContentServer that
 * Phone.server runs, and checks screens, files under Phone.root, the stores and the server's log.
 * One boot serves every test, so screens, the ItemStore queue and static AppConfig settings carry
 * over from test to test. Tests that rely on the queue empty it first, and a changed serverUrl,
 * paid flag or storage root is restored in a finally block.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;


import org.junit.BeforeClass;
import org.junit.Test;

/** Search, download with resume, the download queue, help and the club, against ContentServer. */
public class ServerTest {
	static AppController app;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		app = AppController.midlet;
		Phone.until("main menu", () -> GameScreen.state == 4);
	}

	/** Types a word into the main screen's search row and touches the 5th button (0,249 240x30), as a user. */
	static SearchScreen search(String word) throws Exception {
		// The word goes straight into the static inputText, and then the touch at (200,260) falls
		// inside the button's box, x 0–240 and y 249–279.
		GameScreen game = main();
		GameScreen.inputText = word;
		game.pointerPressed(200, 260);
		return (SearchScreen) Phone.waitFor(SearchScreen.class);
	}

	/**
	 * Shows the main screen only if another one is current; the 300 ms pause lets a newly shown
	 * screen settle before it is touched.
	 */
	static GameScreen main() throws Exception {
		if (!(Phone.current() instanceof GameScreen))
			app.showScreen(4);
		GameScreen game = (GameScreen) Phone.waitFor(GameScreen.class);
		Thread.sleep(300);
		return game;
	}

	/**
	 * Counts rows by asking for item 0, 1, 2… until getItem throws: with two rows, item 2 throws
	 * and 2 is returned, and an empty screen gives 0. Any RuntimeException ends the count, not
	 * only an index error.
	 */
	static int rows(BaseScreen screen) {
		int n = 0;
		try {
			for (;; n++)
				screen.getItem(n);
		} catch (RuntimeException e) {
			return n;
		}
	}

	/** The dialog (68) that replaces the screen s; its text. */
	static String dialog(Object s) throws Exception {
		// Any BaseScreen other than s counts, so the first screen to replace s is taken as the
		// dialog.
		Phone.until("dialog", () -> Phone.current() != s && Phone.current() instanceof BaseScreen);
		return Phone.text((BaseScreen) Phone.current());
	}

	static void press(int cmd) {
		((BaseScreen) Phone.current()).handleCommand((byte) cmd);
	}

	/** Answers the dialog shown with cmd and waits for the screen it returns to. */
	static void answer(int cmd, Object back) throws Exception {
		press(cmd);
		// back is compared by identity, so the very object shown before the dialog must return,
		// not a new screen of the same type.
		Phone.until("back", () -> Phone.current() == back);
	}

	static byte[] track(String name) throws Exception {
		return Files.readAllBytes(new File("stubs/server/catalogue/" + name).toPath());
	}

	static String message(DownloadScreen d) {
		// A screen with no message yet gives "", so the startsWith checks that until() polls never
		// meet a null.
		return d.message == null ? "" : String.join("", d.message);
	}

	static DownloadItem queued(String name, String title, String size, String order) {
		// Saves an entry straight into ItemStore without downloading anything; order is the row
		// position and size the byte count, both as strings.
		DownloadItem item = new DownloadItem();
		item.path = name;
		item.title = title;
		item.url = "http://203.0.113.29/rdp/v5.0/files/" + name;
		item.size = size;
		item.order = order;
		ItemStore.getInstance().save(item);
		return item;
	}

	/** Opens the download screen on a catalogue file, as a search row or the queue does. */
	static DownloadScreen download(String name, String title, String size) throws Exception {
		ItemRequest r = new ItemRequest();
		r.url = "http://203.0.113.29/rdp/v5.0/files/" + name;
		r.fileName = name;
		r.title = title;
		r.size = size;
		app.handleCommand(2, new Object[] { r, "1" });
		return (DownloadScreen) Phone.waitFor(DownloadScreen.class);
	}

	static ItemListScreen queue() throws Exception {
		app.showScreen(14);
		return (ItemListScreen) Phone.waitFor(ItemListScreen.class);
	}

	@Test
	public void searchShowsMatchingRows() throws Exception {
		SearchScreen screen = search("Harbor");
		Phone.until("rows", () -> rows(screen) >= 2);
		Thread.sleep(100);
		assertEquals(2, rows(screen));
		assertEquals("1.Morning Road - Blue Harbor", screen.getItem(0).text);
		assertEquals("2.Night Train - Blue Harbor", screen.getItem(1).text);
	}

	@Test
	public void downloadInChunksResumesAfterStopAndRegistersTheFile() throws Exception {
		// A tiny chunk makes the download take many requests, so the stop below lands before the
		// file ends.
		AppConfig.downloadChunkSize = 4;
		// The queue then holds only this download, which the first-row check and the final count
		// of 0 rely on.
		ItemStore.getInstance().deleteAll();
		SearchScreen found = search("Summer Rain");
		Phone.until("row", () -> rows(found) == 1);
		press(32);
		DownloadScreen d = (DownloadScreen) Phone.waitFor(DownloadScreen.class);
		File tmp = new File(Phone.root, "song4.tmp"), mp3 = new File(Phone.root, "song4.mp3");
		Phone.until("first chunk", () -> tmp.length() > 0);
		DownloadItem other = new DownloadItem();
		other.path = "song2.mp3";
		other.size = "20443";
		DownloadScreen.downloadItem(other); // a queue item yields to this download
		assertTrue(Flags.downloading);
		d.keyPressed(AppConfig.softKeyLeft); // Стоп
		Phone.until("stopped", () -> !Flags.downloading);
		assertTrue(Phone.current() instanceof SearchScreen);
		long part = tmp.length();
		// 24417 is the size of song4.mp3, as sent in the logged query below, so the part is
		// neither empty nor complete.
		assertTrue(part > 0 && part < 24417 && !mp3.exists());

		ItemListScreen q = queue();
		// The percent is whole-number division: a 4000-byte part gives 400000 / 24417 = 16, shown
		// as "1.Summer Rain 16%".
		assertEquals("1.Summer Rain " + part * 100 / 24417 + "%", q.getItem(0).text);
		press(102);
		Phone.until("finished", () -> mp3.exists() && !Flags.downloading);
		// Identical bytes and no leftover part show that the rest was added after the stored part,
		// with nothing lost or repeated.
		assertArrayEquals(track("song4.mp3"), Files.readAllBytes(mp3.toPath()));
		assertFalse(tmp.exists());
		ItemRecord record = ItemDatabase.getInstance().findItem("file:///root1/song4.mp3");
		assertEquals("Summer Rain", record.title);
		assertEquals("Lena Fox", record.artist);
		Vector recent = PlaylistStore.getInstance().getRecentlyLoaded();
		boolean listed = false;
		for (Object o : recent)
			listed |= "file:///root1/song4.mp3".equals(((ConfigRecord) o).path);
		assertTrue(listed);
		// ContentServer numbers the sorted catalogue's .mp3 files from 1, which gives song4.mp3
		// C0004, A0004 and G04; the log is the failure message.
		assertTrue(Phone.server.getLog().toString(), Phone.server.getLog().contains("contentid=C0004&attachid=A0004&groupcode=G04&size=24417&flat=1"));
		assertEquals(0, ItemStore.getInstance().loadAll().size());
	}

	@Test
	public void queueMovesAndDeletesWithConfirm() throws Exception {
		ItemStore.getInstance().deleteAll();
		queued("a.mp3", "Alpha", "1000", "1");
		queued("b.mp3", "Beta", "1000", "2");
		ItemListScreen q = queue();
		press(51); // down
		assertEquals(Arrays.asList("1.Beta 0%", "2.Alpha 0%"), Arrays.asList(q.getItem(0).text, q.getItem(1).text));
		q.setSelectedIndex(1);
		press(50); // up
		assertEquals(Arrays.asList("1.Alpha 0%", "2.Beta 0%"), Arrays.asList(q.getItem(0).text, q.getItem(1).text));
		q.setSelectedIndex(0);
		// Command 35 deletes the selected row behind a confirm dialog, which 60 answers yes and 61
		// answers no.
		press(35);
		dialog(q);
		answer(60, q);
		assertEquals(1, rows(q));
		assertEquals("1.Beta 0%", q.getItem(0).text);
		queued("c.mp3", "Gamma", "1000", "" + (ItemStore.getInstance().loadAll().size() + 1)); // as DownloadScreen.registerTask
		// Arguments are evaluated left to right, so queue() reopens the list before q's second row
		// is read.
		assertEquals(Arrays.asList("1.Beta 0%", "2.Gamma 0%"), Arrays.asList(queue().getItem(0).text, q.getItem(1).text));
		q.setSelectedIndex(0);
		press(51);
		assertEquals(Arrays.asList("1.Gamma 0%", "2.Beta 0%"), Arrays.asList(q.getItem(0).text, q.getItem(1).text));
		press(90);
		dialog(q);
		answer(61, q); // no: kept
		assertEquals(2, ItemStore.getInstance().loadAll().size());
		press(90);
		dialog(q);
		answer(60, q);
		assertEquals(0, rows(q));
		assertEquals(0, ItemStore.getInstance().loadAll().size());
	}

	@Test
	public void clearingTheCacheDeletesUnfinishedPartsOnly() throws Exception {
		ItemStore.getInstance().deleteAll();
		queued("song2.mp3", "Night Train", "20443", "1");
		queued("song1.mp3", "Morning Road", "16440", "2");
		File tmp = new File(Phone.root, "song2.tmp");
		// A part of 5000 of song2's 20443 bytes: 500000 / 20443 = 24, the 24% checked below.
		Files.write(tmp.toPath(), Arrays.copyOf(track("song2.mp3"), 5000));
		File done = Phone.putTrack("song1.mp3");
		assertEquals("1.Night Train 24%", queue().getItem(0).text);
		GameScreen game = main();
		game.handleKey(111);
		assertEquals("Кэш-память очищена.", dialog(game));
		answer(3, game);
		assertFalse(tmp.exists());
		assertTrue(done.exists());
		ItemListScreen q = queue();
		// Only the part file went: both entries stay queued, Night Train is back at 0%, and the
		// finished file is kept.
		assertEquals(Arrays.asList("1.Night Train 0%", "2.Morning Road 100%"), Arrays.asList(q.getItem(0).text, q.getItem(1).text));
	}

	@Test
	public void downloadWithoutStorageIsReported() throws Exception {
		java.lang.reflect.Field key = ItemDatabase.class.getDeclaredField("rootKey");
		key.setAccessible(true);
		File hidden = new File(Phone.root.getParentFile().getParentFile(), "hidden");
		assertTrue(Phone.root.renameTo(hidden));
		// Clears ItemDatabase's private rootKey so that the missing root is looked up again; the
		// finally block clears it once more after the folder returns.
		key.set(ItemDatabase.getInstance(), null);
		try {
			DownloadScreen d = download("song1.mp3", "Morning Road", "16440");
			Phone.until("no storage", () -> message(d).startsWith("Нет доступа к системе хранения"));
		} finally {
			hidden.renameTo(Phone.root);
			key.set(ItemDatabase.getInstance(), null);
		}
	}

	@Test
	public void helpShowsTheServersText() throws Exception {
		// With the app's own help text empty, the dialog must show the text the server gives for
		// help.aspx.
		AppConfig.helpText = "";
		GameScreen game = main();
		game.handleKey(11);
		assertEquals(ContentServer.HELP, dialog(game));
		press(3);
		Phone.waitFor(GameScreen.class);
	}

	@Test
	public void joiningTheClubIsRefusedUntilPaid() throws Exception {
		main();
		app.showScreen(98);
		SubscribeScreen s = (SubscribeScreen) Phone.waitFor(SubscribeScreen.class);
		press(58);
		assertTrue(dialog(s).startsWith("Недостаточно средств"));
		answer(3, s);
		Phone.server.setPaid(true);
		try {
			press(58);
			assertTrue(dialog(s).startsWith("Вы вступили"));
			press(3);
			Phone.waitFor(GameScreen.class);
		} finally {
			Phone.server.setPaid(false);
		}
	}

	@Test
	public void serverDownUnknownSizeAndBadReplyAreReported() throws Exception {
		String url = AppConfig.serverUrl;
		// Port 0 yields a free port, which is closed at once, so requests sent to it find no
		// server.
		ServerSocket socket = new ServerSocket(0);
		AppConfig.serverUrl = "http://127.0.0.1:" + socket.getLocalPort();
		socket.close();
		try {
			SearchScreen found = search("Harbor");
			Phone.until("error row", () -> rows(found) == 1);
			assertTrue(found.getItem(0).text.startsWith("Ошибка поиска"));
			AppConfig.helpText = "";
			GameScreen game = main();
			game.handleKey(11);
			dialog(game);
			press(3);
			Phone.waitFor(GameScreen.class);
			Phone.until("main screen free", () -> !game.messageVisible);

			DownloadScreen d = download("song3.mp3", "Белая берёза", "20612");
			Phone.until("failure", () -> message(d).startsWith("Файл не был полностью загружен"));
		} finally {
			AppConfig.serverUrl = url;
		}
		DownloadScreen d = download("song1.mp3", "Morning Road", null);
		Phone.until("size unknown", () -> message(d).startsWith("Размер файла неизвестен"));

		// An MP3 is not a code-and-text reply, yet request must still return, with detail set.
		assertNotNull(ApiClient.request("http://203.0.113.29/rdp/v5.0/files/song1.mp3").detail);
	}
}
