/*
 * Exercises PlayerCanvas end to end in the headless emulator. song1 to song3 are copied into the
 * phone's file system, and each test opens a list of ConfigRecord rows as screen 6: type 2 for
 * local files, type 3 for http rows. The player's private state, such as now-playing title, Player
 * objects, rows and lyrics, is read by reflection, and the tests wait on it with Phone.until.
 * Static settings such as repeatMode and streamChunkSize are shared by every test, so each test
 * that changes one sets it back.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

/** The player: local lists, next track by repeat mode, favourites, delete, lyrics, keys, menus, online. */
public class PlayerTest {
	static final String ROOT = "file:///root1/";
	/**
	 * TITLES[i] is the title used for song(i+1).mp3.
	 */
	static final String[] TITLES = { "Morning Road", "Night Train", "Белая берёза" };
	static PlaylistStore store;
	static PlayerCanvas player;

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
		for (int i = 1; i <= 3; i++)
			Phone.putTrack("song" + i + ".mp3");
		store = PlaylistStore.getInstance();
	}

	static Object get(String name) throws Exception {
		// Reads a private field of the PlayerCanvas that is showing now.
		Field f = PlayerCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(player);
	}

	static ConfigRecord row(String title, String path, String size, String id) {
		ConfigRecord r = new ConfigRecord();
		r.title = title;
		r.path = path;
		r.size = size;
		r.contentId = id;
		return r;
	}

	static Vector songs(int n) {
		Vector v = new Vector();
		for (int i = 0; i < n; i++)
			v.addElement(row(TITLES[i], ROOT + "song" + (i + 1) + ".mp3", "", ""));
		return v;
	}

	static void open(Vector list, int type) throws Exception {
		// The main menu is shown first, so the player opens from it. The array is start position,
		// list, "" and list type.
		AppController.midlet.showScreen(4); // from the main menu, as the user opens it
		Phone.waitFor(GameScreen.class);
		AppController.midlet.showScreen(6, new Object[] { new Integer(0), list, "", new Integer(type) });
		player = (PlayerCanvas) Phone.waitFor(PlayerCanvas.class);
	}

	/** Waits until the track shows as now playing and its player's media time passed 0.5 s. */
	static Player playing(String title) throws Exception {
		Phone.until(title + " playing", () -> {
			Player p = (Player) get("streamPlayer");
			// Media time is in microseconds, so 500000 is the 0.5 s of the method comment.
			return title.equals(get("nowPlayingTitle")) && p != null && p.getMediaTime() > 500000;
		});
		return (Player) get("streamPlayer");
	}

	static void press(int keyCode, Phone.Check done) throws Exception {
		player.keyPressed(keyCode);
		try {
			// The key is released even when the wait times out.
			Phone.until("key " + keyCode, done);
		} finally {
			player.keyReleased(keyCode);
		}
	}

	@Test
	public void localListPlaysFirstTrackAndAddsItToRecent() throws Exception {
		Vector list = songs(3);
		// The list becomes song3, song1, song2, song3, so position 0 plays song3.
		list.insertElementAt(list.elementAt(2), 0); // song3, played by no other test
		open(list, 2);
		Player p = playing("Белая берёза");
		long t = p.getMediaTime();
		// A media time that keeps growing shows the track is really playing.
		Phone.until("media time passes", () -> p.getMediaTime() > t);
		assertEquals(Player.STARTED, p.getState());
		Vector recent = store.getRecentPlayer();
		boolean found = false;
		for (int i = 0; i < recent.size(); i++)
			found |= (ROOT + "song3.mp3").equals(((ConfigRecord) recent.elementAt(i)).path);
		assertTrue(found);
	}

	@Test
	public void endOfMediaPicksNextTrackByRepeatMode() throws Exception {
		open(songs(3), 2);
		playing("Morning Road");
		// Night Train is then reached only by Morning Road ending on its own.
		PlayerCanvas.repeatMode = 1; // normal: the next row once the track ends
		Player p = playing("Night Train");
		PlayerCanvas.repeatMode = 0; // repeat one: the same row in a new player
		// Calling playerUpdate directly acts as the end of the track without waiting for it.
		player.playerUpdate(p, "endOfMedia", null);
		Player again = playing("Night Train");
		// With repeat one, the same row plays again in a new Player.
		assertNotSame(p, again);
		PlayerCanvas.repeatMode = 2; // random: the row the draw gives (row 0 here)
		int seed = 0;
		// Finds the smallest seed whose first draw, taken as abs(nextInt()) % 3, is 0, so that the
		// random pick lands on row 0 of the three.
		while (Math.abs(new Random(seed).nextInt()) % 3 != 0)
			seed++;
		GameScreen.random = new Random(seed);
		player.playerUpdate(again, "endOfMedia", null);
		playing("Morning Road");
		PlayerCanvas.repeatMode = 1;
	}

	@Test
	public void favouriteAddedFromListThenRemovedInFavourites() throws Exception {
		open(songs(1), 2);
		playing("Morning Road");
		// Command 73 adds the playing track to favourites, as the next asserts check.
		player.handleCommand((byte) 73);
		Vector fav = store.getFavoritesPlayer();
		assertEquals(1, fav.size());
		assertEquals(ROOT + "song1.mp3", ((ConfigRecord) fav.elementAt(0)).path);
		player.handleCommand((byte) 85); // Playlists > Favourites
		assertEquals(1, PlayerCanvas.playlistType);
		// After command 85 the favourites list shows with one row per entry.
		assertEquals(1, ((String[][]) get("rows")).length);
		playing("Morning Road");
		player.handleCommand((byte) 82);
		assertEquals(0, store.getFavoritesPlayer().size());
		assertEquals(0, ((String[][]) get("rows")).length);
	}

	@Test
	public void deleteFileAfterConfirmRemovesFileRecordAndRow() throws Exception {
		Phone.putTrack("song4.mp3");
		String path = ROOT + "song4.mp3";
		ItemRecord r = new ItemRecord();
		r.path = path;
		r.title = "Summer Rain";
		// A media record is saved so that the delete can be checked with findRecordId returning
		// -1.
		ItemDatabase.getInstance().saveMediaInfo(r);
		store.addRecentlyLoaded("Summer Rain", path, "");
		open(store.getRecentlyLoaded(), 2);
		playing("Summer Rain");
		player.handleCommand((byte) 83);
		BaseScreen confirm = (BaseScreen) Phone.waitFor(BaseScreen.class);
		// The left soft key confirms the delete.
		confirm.keyPressed(AppConfig.softKeyLeft);
		Phone.until("file deleted", () -> ((String[][]) get("rows")).length == 0);
		assertFalse(new File(Phone.root, "song4.mp3").exists());
		assertEquals(-1, ItemDatabase.getInstance().findRecordId(path));
		assertEquals(0, store.getRecentlyLoaded().size());
	}

	@Test
	public void lyricsParsedInTimeOrder() throws Exception {
		// The lines are out of time order, so the test shows the player sorts them.
		byte[] lrc = "[00:02.00]third\n[00:00.50]first\n[00:01.00]second".getBytes("ISO-8859-1");
		byte[] song = Files.readAllBytes(new File(Phone.root, "song1.mp3").toPath());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The USLT body is encoding byte 0, "eng" and an empty description ended by a NUL: 5 bytes
		// before the lyrics. The tag size len + 10 adds the frame header and is written syncsafe
		// in two 7-bit bytes, so it stays valid while len + 10 is below 16384. The v2.3 frame size
		// is a plain big-endian number in the last two bytes.
		int len = 5 + lrc.length;
		out.write(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, (byte) ((len + 10) >> 7), (byte) ((len + 10) & 127) });
		out.write(new byte[] { 'U', 'S', 'L', 'T', 0, 0, (byte) (len >> 8), (byte) len, 0, 0, 0, 'e', 'n', 'g', 0 });
		out.write(lrc);
		out.write(song, 244, song.length - 244); // song1's frames after its own tag
		FileOutputStream file = new FileOutputStream(new File(Phone.root, "mixed.mp3"));
		file.write(out.toByteArray());
		file.close();
		Vector list = new Vector();
		list.addElement(row("Mixed", ROOT + "mixed.mp3", "", ""));
		open(list, 2);
		playing("Mixed");
		// Each lyricTimes entry is a long[] holding the time in microseconds and the index of its
		// text in lyricTexts.
		Phone.until("lyrics parsed", () -> get("lyricTimes") != null && ((Vector) get("lyricTimes")).size() == 3);
		Vector times = (Vector) get("lyricTimes");
		Vector texts = (Vector) get("lyricTexts");
		String[] order = new String[3];
		for (int i = 0; i < 3; i++) {
			long[] t = (long[]) times.elementAt(i);
			// [00:00.50] is 500000 µs, [00:01.00] 1000000 and [00:02.00] 2000000.
			assertEquals(new long[] { 500000, 1000000, 2000000 }[i], t[0]);
			order[i] = ((String[]) texts.elementAt((int) t[1]))[0];
		}
		assertEquals(Arrays.asList("first", "second", "third"), Arrays.asList(order));
		// shown in time with the song
		Phone.until("second line current", () -> get("lyricLineCurrent") != null && "second".equals(((String[]) get("lyricLineCurrent"))[0]));
		// "second" becomes current only once playback reaches its 1 s time.
		assertTrue(((Player) get("streamPlayer")).getMediaTime() >= 1000000);
	}

	@Test
	public void missingFileIsSkippedForTheNextRow() throws Exception {
		Vector list = songs(1);
		// gone.mp3 does not exist, so row 0 cannot be played.
		list.insertElementAt(row("Gone", ROOT + "gone.mp3", "", ""), 0);
		AppController.midlet.showScreen(4);
		Phone.waitFor(GameScreen.class);
		AppController.midlet.showScreen(6, new Object[] { new Integer(0), list, "", new Integer(2) });
		// An alert shows instead of the player; after it is acknowledged, the next row plays.
		BaseScreen alert = (BaseScreen) Phone.waitFor(BaseScreen.class); // the track cannot be played
		alert.keyPressed(AppConfig.softKeyLeft);
		player = (PlayerCanvas) Phone.waitFor(PlayerCanvas.class);
		playing("Morning Road");
	}

	@Test
	public void keysSetVolumeAndPlayTheRowUnderTheCursor() throws Exception {
		open(songs(2), 2);
		playing("Morning Road");
		PlayerCanvas.volumeLevel = 50;
		// Each step changes the volume by 10: LEFT takes 50 to 40 and RIGHT brings it back to 50.
		press(player.getKeyCode(Canvas.LEFT), () -> PlayerCanvas.volumeLevel == 40);
		press(player.getKeyCode(Canvas.RIGHT), () -> PlayerCanvas.volumeLevel == 50);
		press(player.getKeyCode(Canvas.DOWN), () -> PlayerCanvas.cursorRow == 1);
		player.keyPressed(player.getKeyCode(Canvas.FIRE));
		player.keyReleased(player.getKeyCode(Canvas.FIRE));
		playing("Night Train");
	}

	@Test
	public void softKeyMenuSetsPlayModeAndBacklight() throws Exception {
		open(songs(1), 2); // left key: 73 83 107 75 74 94 67 104 18 2
		playing("Morning Road");
		PlayerCanvas.repeatMode = 1;
		choose(6, 1); // Режим воспр. > Случайный
		assertEquals(2, PlayerCanvas.repeatMode);
		choose(7, 1); // Переключить фон > Близко (off)
		assertEquals(0, PlayerCanvas.backlightMode);
		DeviceControl.lightLevel = -1;
		// 700 ms gives the player time to touch the light; lightLevel staying -1 shows that
		// backlight off leaves it alone.
		Thread.sleep(700);
		assertEquals(-1, DeviceControl.lightLevel);
		choose(7, 0); // on: the light is kept on while the player shows
		Phone.until("light on", () -> DeviceControl.lightLevel == 100);
		PlayerCanvas.repeatMode = 1;
	}

	static void choose(int row, int subRow) throws Exception {
		// The keys are: left soft key, row DOWNs, FIRE, subRow DOWNs, FIRE. choose(6, 1) makes 10
		// keys: L, six D, F, one D, F.
		int[] keys = new int[row + subRow + 3];
		Arrays.fill(keys, player.getKeyCode(Canvas.DOWN));
		keys[0] = AppConfig.softKeyLeft;
		keys[row + 1] = keys[row + subRow + 2] = player.getKeyCode(Canvas.FIRE);
		for (int k : keys) {
			player.keyPressed(k);
			player.keyReleased(k);
		}
	}

	static Vector online() {
		Vector v = new Vector();
		v.addElement(row("Night Train", "http://203.0.113.29/rdp/v5.0/files/song2.mp3", "20443", "C0002"));
		v.addElement(row("Summer Rain", "http://203.0.113.29/rdp/v5.0/files/song4.mp3", "24417", "C0004"));
		return v;
	}

	@Test
	public void memberStreamFillsBothBuffersInTurnThenPlaysNextTrack() throws Exception {
		byte[] song = Files.readAllBytes(new File("stubs/server/catalogue/song2.mp3").toPath());
		AppConfig.repeatMode = 1;
		// With chunk size 8 each buffer holds 8192 bytes, so the 20443-byte song arrives as 8192 +
		// 8192 + 4059.
		AppConfig.streamChunkSize = 8; // 20443 B: 8192 + 8192 + 4059
		try {
			open(online(), 3);
			Phone.until("both buffers filled", () -> Arrays.equals(Arrays.copyOfRange(song, 0, 8192), player.primaryBuffer)
					&& Arrays.equals(Arrays.copyOfRange(song, 8192, 16384), player.secondaryBuffer));
			// the first buffer is free again only once the second one plays
			Phone.until("last chunk in the first buffer", () -> Arrays.equals(Arrays.copyOfRange(song, 16384, song.length), player.primaryBuffer));
			// With repeat mode 1, the end of Night Train moves on to Summer Rain, which must be
			// streaming too.
			Phone.until("next track streams", () -> "Summer Rain".equals(get("nowPlayingTitle")) && get("primaryPlayer") != null
					&& ((Player) get("primaryPlayer")).getMediaTime() > 0);
			Player last = (Player) get("primaryPlayer");
			boolean[] ended = { false };
			// Any event from the last Player after command 0 counts as the stream stopping.
			last.addPlayerListener((p, event, data) -> ended[0] = true);
			player.handleCommand((byte) 0); // the main menu stops the stream
			Phone.until("stream stopped", () -> ended[0]);
		} finally {
			AppConfig.repeatMode = 0;
			AppConfig.streamChunkSize = 64;
		}
	}

	@Test
	public void selectOnTheStoppedStreamRowStreamsItAgain() throws Exception {
		AppConfig.repeatMode = 1;
		try {
			open(online(), 3);
			Phone.until("streaming", () -> get("primaryPlayer") != null);
			// The first FIRE on the playing row stops it: primaryPlayer becomes null and
			// Downloader.stopped is set. The second FIRE streams the row again.
			press(player.getKeyCode(Canvas.FIRE), () -> get("primaryPlayer") == null && Downloader.stopped);
			press(player.getKeyCode(Canvas.FIRE), () -> get("primaryPlayer") != null);
		} finally {
			AppConfig.repeatMode = 0;
		}
	}

	@Test
	public void nonMemberHearsFirstBufferThenIsAskedToOrder() throws Exception {
		// A chunk size of 8 splits the song across more than one buffer, so stopping after the
		// first buffer is observable.
		AppConfig.streamChunkSize = 8; // a second buffer that a member would hear
		try {
			open(online(), 3);
			BaseScreen ask = (BaseScreen) Phone.waitFor(BaseScreen.class);
			assertTrue(Phone.text(ask).endsWith("Вы хотите заказать?"));
			// activePlayer is still 1, so only the first buffer was played before the question
			// showed.
			assertEquals(1, get("activePlayer"));
			assertTrue(Downloader.stopped);
			ask.keyPressed(AppConfig.softKeyLeft); // 64: order
			// Any BaseScreen other than the question counts as the order screen.
			Phone.until("order screen", () -> Phone.current() instanceof BaseScreen && Phone.current() != ask);
		} finally {
			AppConfig.streamChunkSize = 64;
		}
	}
}
