import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * Text, layout, ID3 tag and connection helpers.
 */
public class StringUtil {

	// the list PlayerCanvas draws: rows start at (scrollX, scrollY), scrollWidth x scrollItemHeight each
	public static int scrollX, scrollY, scrollWidth, scrollItemHeight, scrollCount;

	/** Pieces between separators; the piece after the last separator only if non-empty. */
	public static String[] split(String s, String sep) {
		Vector parts = new Vector();
		// A null or empty separator returns s as one piece. Example: split("a\n\nb\n", "\n") gives
		// ["a", "", "b"].
		if (s != null && sep != null && sep.length() > 0) {
			int start = 0;
			int pos;
			while ((pos = s.indexOf(sep, start)) >= 0) {
				parts.addElement(s.substring(start, pos));
				start = pos + sep.length();
			}
			if (start < s.length())
				parts.addElement(s.substring(start));
		} else if (s != null && s.length() > 0) {
			parts.addElement(s);
		}
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** Lines of text, broken at '\n' and so that each fits in width (at spaces when possible). */
	public static String[] wrapText(String text, int width, Font font) {
		Vector lines = new Vector();
		if (text == null)
			text = "";
		int start = 0;
		while (true) {
			int nl = text.indexOf('\n', start);
			int end = nl < 0 ? text.length() : nl;
			// For "\r\n" endings, the '\r' is dropped.
			if (end > start && text.charAt(end - 1) == '\r')
				end--;
			wrapLine(text, start, end, width, font, lines);
			if (nl < 0)
				break;
			start = nl + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private static void wrapLine(String text, int start, int end, int width, Font font, Vector lines) {
		// An empty line still produces one "" entry.
		if (start >= end) {
			lines.addElement("");
			return;
		}
		while (start < end) {
			int fit = start;
			// Grows fit while the text up to it fits; fit then points at the first character that
			// does not fit.
			while (fit < end && font.substringWidth(text, start, fit + 1 - start) <= width)
				fit++;
			if (fit == end) {
				lines.addElement(text.substring(start, end));
				return;
			}
			// If not even one character fits, one is taken anyway so the loop always advances.
			int brk = start + 1;
			if (fit > start) {
				brk = fit;
				// Searches back from fit for a space, so a space at fit breaks exactly at the
				// edge. With no space found, the word is cut at fit.
				for (int i = fit; i > start; i--) {
					if (text.charAt(i) == ' ') {
						brk = i;
						break;
					}
				}
			}
			int lineEnd = brk;
			// Trailing spaces are trimmed, keeping at least one character.
			while (lineEnd > start + 1 && text.charAt(lineEnd - 1) == ' ')
				lineEnd--;
			lines.addElement(text.substring(start, lineEnd));
			start = brk;
			// The next line starts after any spaces.
			while (start < end && text.charAt(start) == ' ')
				start++;
		}
	}

	/** "512B", "1.5K", "2.3M", "1.1G". */
	public static String formatSize(long bytes) {
		if (bytes < 1024)
			return bytes + "B";
		if (bytes < 1024L * 1024)
			return oneDecimal(bytes, 1024L) + "K";
		if (bytes < 1024L * 1024 * 1024)
			return oneDecimal(bytes, 1024L * 1024) + "M";
		return oneDecimal(bytes, 1024L * 1024 * 1024) + "G";
	}

	private static String oneDecimal(long value, long unit) {
		// Truncates rather than rounds: 1587 bytes gives 15 tenths, "1.5K".
		long tenths = value * 10 / unit;
		return (tenths / 10) + "." + (tenths % 10);
	}

	public static boolean inRect(int x, int y, int rx, int ry, int rw, int rh) {
		return x >= rx && x < rx + rw && y >= ry && y < ry + rh;
	}

	/** Row (0..scrollCount-1) of the list under (x, y), or -1. */
	public static byte findButton(int x, int y) {
		// With no list laid out, every point misses.
		if (scrollItemHeight <= 0 || scrollCount <= 0)
			return -1;
		if (!inRect(x, y, scrollX, scrollY, scrollWidth, scrollItemHeight * scrollCount))
			return -1;
		int row = (y - scrollY) / scrollItemHeight;
		return row < scrollCount ? (byte) row : (byte) -1;
	}

	/** The media store, or null when the phone has no file system. */
	public static ItemDatabase getStorage() {
		try {
			ItemDatabase db = ItemDatabase.getInstance();
			// Callers must handle null.
			return db.getKey() == null ? null : db;
		} catch (Throwable t) {
			return null;
		}
	}

	/** Title, artist, album, genre from the ID3v2 tag of a file. */
	public static MediaTags readInfo(String fileUrl) throws Exception {
		MediaTags tags = new MediaTags();
		FileConnection fc = (FileConnection) Connector.open(fileUrl, Connector.READ);
		InputStream in = null;
		try {
			in = fc.openInputStream();
			Hashtable frames = readTag(in);
			tags.title = (String) frames.get("TIT2");
			tags.artist = (String) frames.get("TPE1");
			tags.album = (String) frames.get("TALB");
			tags.genre = (String) frames.get("TCON");
			// "(17)Rock" becomes "Rock", and "(17)" alone becomes "".
			if (tags.genre != null && tags.genre.startsWith("(") && tags.genre.indexOf(')') > 0)
				tags.genre = tags.genre.substring(tags.genre.indexOf(')') + 1).trim(); // "(17)Rock": ID3v1 genre number
		} finally {
			close(in);
			close(fc);
		}
		return tags;
	}

	/** Lyrics (USLT) and length in ms (TLEN) from the ID3v2 tag at the start of the stream. */
	public static TrackInfo readTrackInfo(InputStream in) {
		TrackInfo info = new TrackInfo();
		try {
			Hashtable frames = readTag(in);
			info.lyrics = (String) frames.get("USLT");
			info.durationSeconds = (String) frames.get("TLEN");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * The one ID3v2.3/2.4 reader: the non-empty text of TIT2, TPE1, TALB, TCON, TLEN and USLT, leaving
	 * the stream just after the tag. Without a tag nothing is consumed when the stream supports mark/reset.
	 */
	private static Hashtable readTag(InputStream in) throws IOException {
		Hashtable frames = new Hashtable();
		// The mark covers the 10-byte header, so reset returns to the start when there is no tag.
		in.mark(10);
		byte[] h = new byte[10];
		// h[3] is the major version; anything but 3 or 4 is read as having no tag.
		int ver = readFully(in, h, 10) == 10 && h[0] == 'I' && h[1] == 'D' && h[2] == '3' ? h[3] : 0;
		if (ver != 3 && ver != 4) {
			if (in.markSupported())
				in.reset();
			return frames;
		}
		// The tag size in bytes 6 to 9 excludes the header. For example, bytes 00 00 02 01 give 2
		// * 128 + 1 = 257.
		int left = syncsafe(h, 6);
		while (left >= 10 && readFully(in, h, 10) == 10) {
			left -= 10;
			String id = new String(h, 0, 4);
			// In v2.4 frame sizes are syncsafe; in v2.3 they are plain big-endian. Bytes 00 00 01
			// 00 give 128 in v2.4 and 256 in v2.3.
			int len = ver == 4 ? syncsafe(h, 4) : (h[4] & 0xFF) << 24 | (h[5] & 0xFF) << 16 | (h[6] & 0xFF) << 8 | h[7] & 0xFF;
			// A zero first id byte marks padding, and a bad length also stops the loop. The rest
			// of the tag is skipped below.
			if (h[0] == 0 || len < 0 || len > left)
				break; // padding
			left -= len;
			// Only matches at offsets 0, 5, 10 and so on are the listed ids, and -1 % 5 is -1, so
			// other ids are skipped. Only the first frame of each id is kept.
			if (len < 1 || "TIT2 TPE1 TALB TCON TLEN USLT".indexOf(id) % 5 != 0 || frames.containsKey(id)) {
				skip(in, len);
				continue;
			}
			byte[] d = new byte[len];
			readFully(in, d, len);
			// Encodings 1 and 2 are UTF-16, whose characters and NULs take 2 bytes.
			int step = d[0] == 1 || d[0] == 2 ? 2 : 1;
			// USLT holds the encoding, a 3-byte language, a description ended by NUL, then the
			// text.
			int start = id.equals("USLT") ? end(d, 4, step) + step : 1; // after language and description
			String text = decode(d, start, end(d, start, step), d[0]).trim();
			if (text.length() > 0)
				frames.put(id, text);
		}
		// Skips the rest of the tag, including padding, leaving the stream at the audio.
		skip(in, left);
		return frames;
	}

	/** Index of the NUL (1 byte, or 2 in UTF-16) that ends the text from off, or the end of b. */
	private static int end(byte[] b, int off, int step) {
		// Steps by whole characters, so a UTF-16 NUL pair is found only on a character boundary.
		while (off + step <= b.length && (b[off] != 0 || b[off + step - 1] != 0))
			off += step;
		return Math.min(off, b.length);
	}

	/** Text in ID3 encoding enc: 0 ISO-8859-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8. */
	private static String decode(byte[] b, int off, int end, int enc) throws IOException {
		if (enc == 3 && off < end)
			return new String(b, off, end - off, "UTF-8");
		StringBuffer sb = new StringBuffer();
		boolean le = false;
		for (int i = off; i < end; i += enc == 1 || enc == 2 ? 2 : 1) {
			int c = enc == 1 || enc == 2 ? (b[i] & 0xFF) << 8 | b[i + 1] & 0xFF : b[i] & 0xFF;
			if (c == 0xFEFF || c == 0xFFFE)
				le = c == 0xFFFE; // byte order mark
			else
				sb.append((char) (le ? c >> 8 | (c & 0xFF) << 8 : c));
		}
		return sb.toString();
	}

	private static int syncsafe(byte[] b, int off) {
		// 7 bits from each byte with the top bit ignored, giving at most 28 bits.
		return (b[off] & 0x7F) << 21 | (b[off + 1] & 0x7F) << 14 | (b[off + 2] & 0x7F) << 7 | b[off + 3] & 0x7F;
	}

	private static int readFully(InputStream in, byte[] b, int len) throws IOException {
		int n = 0, r;
		// Stops at end of stream or on a 0-byte read and returns the count actually read.
		while (n < len && (r = in.read(b, n, len - n)) > 0)
			n += r;
		return n;
	}

	static void skip(InputStream in, long n) throws IOException {
		while (n > 0) {
			long s = in.skip(n);
			// skip may return 0 before the end, so one read() decides whether the end is reached
			// and advances a byte if not.
			if (s <= 0 && in.read() < 0)
				return;
			n -= s <= 0 ? 1 : s;
		}
	}

	/** [0]: the MIME type for Manager.createPlayer. */
	public static String[] getMimeTypes(String path) {
		String p = path == null ? "" : path.toLowerCase();
		// Any other extension, .mp3 included, is played as MPEG audio.
		String mime = "audio/mpeg";
		if (p.endsWith(".wav"))
			mime = "audio/x-wav";
		else if (p.endsWith(".amr"))
			mime = "audio/amr";
		else if (p.endsWith(".mid") || p.endsWith(".midi"))
			mime = "audio/midi";
		return new String[] { mime };
	}

	/**
	 * The one place that opens HTTP connections. With AppConfig.serverUrl set, the operator's
	 * http://203.0.113.N is replaced by it. The stream closes the connection when closed.
	 */
	public static InputStream openStream(String url, String method, String range) throws Exception {
		String server = AppConfig.serverUrl;
		// Only URLs with this prefix are rewritten. The scheme and host are replaced, and
		// everything from the first '/' or '?' after them is kept.
		if (server != null && server.length() > 0 && url.toLowerCase().startsWith("http://203.0.113.")) {
			int cut = 7;
			while (cut < url.length() && url.charAt(cut) != '/' && url.charAt(cut) != '?')
				cut++;
			// The trailing slash is trimmed so the kept path does not start with "//".
			if (server.endsWith("/"))
				server = server.substring(0, server.length() - 1);
			url = server + url.substring(cut);
		}
		HttpConnection conn = null;
		try {
			conn = (HttpConnection) Connector.open(url);
			conn.setRequestMethod(method == null ? HttpConnection.GET : method);
			if (range != null)
				conn.setRequestProperty("Range", range);
			int code = conn.getResponseCode();
			// 206 is accepted for range requests. Any other code throws, and finally closes the
			// connection.
			if (code != HttpConnection.HTTP_OK && code != HttpConnection.HTTP_PARTIAL)
				throw new IOException("HTTP " + code);
			InputStream in = new ConnectionStream(conn.openInputStream(), conn);
			// The stream now owns the connection; nulling it stops finally from closing it.
			conn = null;
			return in;
		} finally {
			close(conn);
		}
	}

	static void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static void close(Connection c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static void close(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** An InputStream that closes its connection when it is closed. */
	static final class ConnectionStream extends InputStream {
		private InputStream in;
		private Connection conn;

		ConnectionStream(InputStream in, Connection conn) {
			this.in = in;
			this.conn = conn;
		}

		/**
		 * mark and reset are not passed on. InputStream's defaults report no mark support, so
		 * readTag cannot rewind this stream.
		 */
		public int read() throws IOException {
			return in.read();
		}

		public int read(byte[] b, int off, int len) throws IOException {
			return in.read(b, off, len);
		}

		public long skip(long n) throws IOException {
			return in.skip(n);
		}

		public int available() throws IOException {
			return in.available();
		}

		public void close() throws IOException {
			try {
				in.close();
			} finally {
				Connection c = conn;
				// Cleared first, so a second close does not close the connection again.
				conn = null;
				if (c != null)
					c.close();
			}
		}
	}
}
