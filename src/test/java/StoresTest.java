/*
 * Tests the local stores and tag readers, both called directly and through the scan and sort
 * screens. It covers PlaylistStore's favourites, recent list and named playlists, the byte round
 * trips of ItemRecord, ConfigRecord and DownloadItem, and StringUtil's ID3 reading. It also covers
 * the ItemDatabase categories that a scan fills and that open tracks in PlayerCanvas. All tests
 * share one booted phone and its stores; scan() copies missing catalogue tracks into Phone.root,
 * and PlayerCanvas's private fields are read by reflection.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Scan, sort, the local lists and named playlists, and the records and ID3 tags they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the store tests before the player (which adds to recent) plays
public class StoresTest {
	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	/**
	 * Missing tracks are copied in so each scan sees the same four files; the scan is done once
	 * its fifth row reads "Завершено!", and an index error means that row is not there yet.
	 */
	static ScanScreen scan() throws Exception {
		for (int i = 1; i <= 4; i++)
			if (!new File(Phone.root, "song" + i + ".mp3").exists())
				Phone.putTrack("song" + i + ".mp3");
		AppController.midlet.showScreen(13);
		final ScanScreen s = (ScanScreen) Phone.waitFor(ScanScreen.class);
		Phone.until("scan done", new Phone.Check() {
			public boolean ok() {
				try {
					return "Завершено!".equals(s.getItem(4).text);
				} catch (ArrayIndexOutOfBoundsException e) {
					return false;
				}
			}
		});
		return s;
	}

	/** Titles of ItemRecords or ConfigRecords. */
	static Vector<String> texts(Vector v) {
		Vector<String> r = new Vector<String>();
		for (Object o : v)
			r.add(o instanceof ItemRecord ? ((ItemRecord) o).title : ((ConfigRecord) o).title);
		return r;
	}

	static String[][] playerRows() throws Exception {
		// Reads the private rows of the PlayerCanvas being shown; tests take each row's first
		// entry as its title.
		Field f = PlayerCanvas.class.getDeclaredField("rows");
		f.setAccessible(true);
		return (String[][]) f.get(Phone.waitFor(PlayerCanvas.class));
	}

	@Test
	public void favouritesAddAndRemove() throws Exception {
		PlaylistStore store = PlaylistStore.getInstance();
		store.addFavoritePlayer("A", "file:///root1/a.mp3", "");
		store.addFavoritePlayer("B", "file:///root1/b.mp3", "");
		// The repeat of A leaves a single A, placed after B.
		store.addFavoritePlayer("A", "file:///root1/a.mp3", "");
		assertEquals(Arrays.asList("B", "A"), texts(store.getFavoritesPlayer()));
		store.removeFavoritePlayer("file:///root1/a.mp3");
		assertEquals(Arrays.asList("B"), texts(store.getFavoritesPlayer()));
	}

	@Test
	public void id3TagsGiveLyricsLengthAndCyrillicText() throws Exception {
		InputStream in = new FileInputStream("stubs/server/catalogue/song1.mp3");
		TrackInfo info = StringUtil.readTrackInfo(in);
		assertTrue(info.lyrics, info.lyrics.startsWith("[00:00.00]Morning road ahead\n[00:01.00]Sun is on the sea"));
		assertEquals("4049", info.durationSeconds);
		assertEquals("stream left at the first MPEG frame", 0xFF, in.read());
		in.close();

		in = new ByteArrayInputStream(new byte[] { (byte) 0xFF, (byte) 0xFB, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		info = StringUtil.readTrackInfo(in);
		assertNull(info.lyrics);
		assertNull(info.durationSeconds);
		assertEquals("nothing consumed without a tag", 0xFF, in.read());

		// A hand-built v2.4 tag with one USLT frame. "[00:00.00]" is 10 bytes and "Привет" is 12
		// in UTF-8, so the body holds 1 encoding byte (3, UTF-8), 3 bytes for "eng", 1 empty
		// descriptor and 22 text bytes: 27 in all.
		byte[] text = "\3eng\0[00:00.00]Привет".getBytes("UTF-8"); // v2.4, UTF-8
		byte[] tag = new byte[20 + text.length];
		// Copies "ID3", version 4, revision 0, flags 0 and the first three size bytes, all zero.
		System.arraycopy("ID3\4\0\0\0\0\0".getBytes("ISO-8859-1"), 0, tag, 0, 9);
		// The tag size is the frame's 10-byte header plus its 27-byte body, 37; being below 128,
		// the last syncsafe byte alone holds it.
		tag[9] = (byte) (10 + text.length);
		System.arraycopy("USLT\0\0\0".getBytes("ISO-8859-1"), 0, tag, 10, 7);
		// The frame size of 27 goes in the last of its four bytes; tag[18] and tag[19] stay 0 as
		// the frame flags.
		tag[17] = (byte) text.length;
		System.arraycopy(text, 0, tag, 20, text.length);
		assertEquals("[00:00.00]Привет", StringUtil.readTrackInfo(new ByteArrayInputStream(tag)).lyrics);

		if (!new File(Phone.root, "song3.mp3").exists())
			Phone.putTrack("song3.mp3");
		MediaTags t = StringUtil.readInfo("file:///root1/song3.mp3");
		assertEquals(Arrays.asList("Белая берёза", "Ансамбль Рассвет", "Русские песни", "Народная"),
				Arrays.asList(t.title, t.artist, t.album, t.genre));
	}

	@Test
	public void namedPlaylistSaveListGetDeleteWithItems() throws Exception {
		PlaylistStore store = PlaylistStore.getInstance();
		Playlist p = new Playlist();
		p.name = "Дорога";
		store.savePlaylist(p);
		store.savePlaylist(p); // a second one of that name is not added
		assertEquals(1, store.loadPlaylists().size());
		ConfigRecord item = new ConfigRecord();
		item.path = "file:///root1/song1.mp3";
		// savePlaylist has given p its recordId, which ties this item to the playlist.
		item.playlist = p.recordId;
		store.savePlaylistItem(item);
		assertEquals(1, store.loadPlaylistItems(p.recordId).size());

		Playlist got = store.getPlaylist("Дорога");
		assertEquals(p.recordId, got.recordId);
		store.deletePlaylist(got);
		assertNull(store.getPlaylist("Дорога"));
		assertEquals(0, store.loadPlaylists().size());
		assertEquals(0, store.loadPlaylistItems(p.recordId).size());
	}

	@Test
	public void recentKeepsTenNewestFirst() throws Exception {
		PlaylistStore store = PlaylistStore.getInstance();
		Vector<String> expected = new Vector<String>();
		store.addFavoritePlayer("x", "x", "");
		store.addFavoritePlayer("y", "y", "");
		for (int i = 1; i <= 11; i++) {
			if (i == 6) { // records of another list go meanwhile
				store.removeFavoritePlayer("x");
				store.removeFavoritePlayer("y");
			}
			store.addRecentPlayer("t" + i, "file:///root1/r" + i + ".mp3", "");
			expected.insertElementAt("t" + i, 0);
		}
		// Eleven adds, newest first; setSize(10) drops t1, so the expected list runs from t11 down
		// to t2.
		expected.setSize(10);
		assertEquals(expected, texts(store.getRecentPlayer()));
		// t1, pushed out of the list named "Плеер - Последнее", is no longer found there.
		assertEquals(-1, store.findPlaylistItemId("file:///root1/r1.mp3", "Плеер - Последнее"));
	}

	@Test
	public void recordsKeepFieldPositions() throws Exception {
		ItemRecord r = new ItemRecord();
		r.title = "T";
		r.path = "file:///root1/x.mp3";
		r.artist = "Ar";
		r.genre = "G";
		// Fields left unset come back as "" in their own places, so later fields such as path and
		// genre are not shifted.
		ItemRecord back = new ItemRecord(r.toBytes());
		assertEquals(Arrays.asList("T", "", "file:///root1/x.mp3", "Ar", "", "G"),
				Arrays.asList(back.title, back.author, back.path, back.artist, back.album, back.genre));
		ItemDatabase db = ItemDatabase.getInstance();
		db.saveMediaInfo(r);
		// 11 is the genre category, as the scan test shows, so genre "G" finds this record.
		assertTrue(db.findRecordId(r.path) > 0);
		assertEquals(r.path, ((ItemRecord) db.queryItems("G", 11).elementAt(0)).path);
		// The record is removed again so that the categories counted after the scan hold catalogue
		// tracks only.
		db.deleteRecord(db.findRecordId(r.path));

		ConfigRecord c = new ConfigRecord();
		c.path = "n";
		c.playlist = "";
		c.title = "v";
		c.order = "3";
		c.size = "";
		c.contentId = "";
		ConfigRecord cb = new ConfigRecord(c.toBytes());
		assertEquals(Arrays.asList("n", "", "v", "3", "", ""),
				Arrays.asList(cb.path, cb.playlist, cb.title, cb.order, cb.size, cb.contentId));

		DownloadItem d = new DownloadItem();
		d.title = "t";
		d.url = "http://u";
		d.tag = "g";
		DownloadItem db2 = new DownloadItem(d.toBytes());
		assertEquals(Arrays.asList("t", "", "http://u", "", "g"),
				Arrays.asList(db2.title, db2.path, db2.url, db2.size, db2.tag));
	}

	@Test
	public void scanStoresTagsThenOpensAllTracks() throws Exception {
		ScanScreen s = scan();
		ItemDatabase db = ItemDatabase.getInstance();
		// Category 8 holds artists, 9 albums and 11 genres, each sorted with Latin names before
		// Cyrillic ones.
		assertEquals(Arrays.asList("Blue Harbor", "Lena Fox", "Ансамбль Рассвет"), db.getCategoryNames(8));
		assertEquals(Arrays.asList("City Lights", "Coastline", "Open Sky", "Русские песни"), db.getCategoryNames(9));
		assertEquals(Arrays.asList("Jazz", "Rock", "Народная"), db.getCategoryNames(11));
		assertEquals(Arrays.asList("Morning Road", "Summer Rain"), texts(db.queryItems("Rock", 11)));

		s.handleCommand((byte) 3);
		assertEquals(4, playerRows().length);
		untilPlaying(); // the first track starts before the next test opens another list
	}

	/** Waits until the player's track has started: while it loads, it reads the media store that the lists read too. */
	static void untilPlaying() throws Exception {
		// streamPlayer is static, hence get(null), and it is polled until it exists and reports
		// STARTED.
		Field f = PlayerCanvas.class.getDeclaredField("streamPlayer");
		f.setAccessible(true);
		Phone.until("playing", () -> f.get(null) != null && ((Player) f.get(null)).getState() == Player.STARTED);
	}

	@Test
	public void sortByArtistOpensTracksAndDeletesEntry() throws Exception {
		// Rescanning restores any catalogue file missing from storage, since this test removes
		// song4.mp3 below.
		scan();
		// Screen 42 lists artists; FIRE on the first one, Blue Harbor, opens its two tracks.
		AppController.midlet.showScreen(42);
		SortMenuScreen sort = (SortMenuScreen) Phone.waitFor(SortMenuScreen.class);
		assertEquals("Blue Harbor", sort.getItem(0).text);
		sort.keyPressed(sort.getKeyCode(Canvas.FIRE));
		String[][] rows = playerRows();
		assertEquals(2, rows.length);
		assertEquals(Arrays.asList("Morning Road", "Night Train"), Arrays.asList(rows[0][0], rows[1][0]));
		untilPlaying();

		AppController.midlet.showScreen(42);
		// DOWN selects Lena Fox; command 35 then deletes that artist's only track from storage and
		// drops the artist from the list.
		sort.keyPressed(sort.getKeyCode(Canvas.DOWN));
		assertEquals("Lena Fox", sort.getItem(1).text);
		sort.handleCommand((byte) 35);
		assertFalse(new File(Phone.root, "song4.mp3").exists());
		assertEquals(Arrays.asList("Blue Harbor", "Ансамбль Рассвет"), ItemDatabase.getInstance().getCategoryNames(8));
		assertEquals("Ансамбль Рассвет", sort.getItem(1).text);
	}
}
