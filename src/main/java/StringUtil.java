import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;

/**
 * Text, layout, ID3 tag and connection helpers.
 */
public class StringUtil {

	// the list PlayerCanvas draws: rows start at (scrollX, scrollY), scrollWidth x scrollItemHeight each
	public static int scrollX, scrollY, scrollWidth, scrollItemHeight, scrollCount;

	/** Pieces between separators; the piece after the last separator only if non-empty. */
	public static String[] split(String s, String sep) {
		Vector parts = new Vector();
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
		if (start >= end) {
			lines.addElement("");
			return;
		}
		while (start < end) {
			int fit = start;
			while (fit < end && font.substringWidth(text, start, fit + 1 - start) <= width)
				fit++;
			if (fit == end) {
				lines.addElement(text.substring(start, end));
				return;
			}
			int brk = start + 1;
			if (fit > start) {
				brk = fit;
				for (int i = fit; i > start; i--) {
					if (text.charAt(i) == ' ') {
						brk = i;
						break;
					}
				}
			}
			int lineEnd = brk;
			while (lineEnd > start + 1 && text.charAt(lineEnd - 1) == ' ')
				lineEnd--;
			lines.addElement(text.substring(start, lineEnd));
			start = brk;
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
		long tenths = value * 10 / unit;
		return (tenths / 10) + "." + (tenths % 10);
	}

	public static boolean inRect(int x, int y, int rx, int ry, int rw, int rh) {
		return x >= rx && x < rx + rw && y >= ry && y < ry + rh;
	}

	/** Row (0..scrollCount-1) of the list under (x, y), or -1. */
	public static byte findButton(int x, int y) {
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
			return db.getKey() == null ? null : db;
		} catch (Throwable t) {
			return null;
		}
	}

	/** Title, artist, album, genre from the ID3v2 tag of a file. */
	public static MediaTags readInfo(String fileUrl) throws Exception {
		MediaTags tags = new MediaTags();
		FileConnection fc = null;
		InputStream in = null;
		try {
			fc = (FileConnection) Connector.open(fileUrl, Connector.READ);
			in = fc.openInputStream();
			Hashtable frames = new Hashtable();
			readTag(in, frames);
			tags.title = (String) frames.get("TIT2");
			tags.artist = (String) frames.get("TPE1");
			tags.album = (String) frames.get("TALB");
			String genre = (String) frames.get("TCON");
			if (genre != null && genre.startsWith("(")) {
				int close = genre.indexOf(')');
				boolean numeric = close > 1;
				for (int i = 1; i < close; i++) {
					if (genre.charAt(i) < '0' || genre.charAt(i) > '9')
						numeric = false;
				}
				if (numeric)
					genre = genre.substring(close + 1).trim();
			}
			tags.genre = genre == null || genre.length() == 0 ? null : genre;
		} finally {
			close(in);
			close(fc);
		}
		return tags;
	}

	/** Lyrics (USLT) and length in ms (TLEN) from the ID3v2 tag at the start of the stream. */
	public static TrackInfo readTrackInfo(InputStream in) {
		TrackInfo info = new TrackInfo();
		Hashtable frames = new Hashtable();
		try {
			readTag(in, frames);
		} catch (Exception e) {
			e.printStackTrace();
		}
		info.lyrics = (String) frames.get("USLT");
		String len = (String) frames.get("TLEN");
		if (len != null && len.length() > 0) {
			boolean digits = true;
			for (int i = 0; i < len.length(); i++) {
				if (len.charAt(i) < '0' || len.charAt(i) > '9')
					digits = false;
			}
			if (digits)
				info.durationSeconds = len;
		}
		return info;
	}

	/**
	 * The one ID3v2 (2.2/2.3/2.4) reader: puts the text of TIT2, TPE1, TALB, TCON, TLEN and USLT
	 * into frames and leaves the stream just after the tag. Without a tag nothing is consumed
	 * when the stream supports mark/reset.
	 */
	private static void readTag(InputStream in, Hashtable frames) throws IOException {
		boolean marked = in.markSupported();
		if (marked)
			in.mark(10);
		byte[] h = new byte[10];
		int got = readFully(in, h, 0, 10);
		if (got < 10 || h[0] != 'I' || h[1] != 'D' || h[2] != '3' || h[3] < 2 || h[3] > 4) {
			if (marked)
				in.reset();
			return;
		}
		int ver = h[3];
		int flags = h[5] & 0xFF;
		int size = syncsafe(h, 6);
		int footer = ver == 4 && (flags & 0x10) != 0 ? 10 : 0;
		if (ver < 4 && (flags & 0x80) != 0) {
			// whole tag unsynchronised (2.2/2.3): undo it, then read the frames from memory
			byte[] body = new byte[size];
			readFully(in, body, 0, size);
			body = unsync(body, 0, size);
			readFrames(new ByteArrayInputStream(body), body.length, ver, flags, frames);
		} else {
			int used = readFrames(in, size, ver, flags, frames);
			skipFully(in, size - used + footer);
		}
	}

	/** Reads frames from at most size bytes of in; returns the bytes consumed. */
	private static int readFrames(InputStream in, int size, int ver, int flags, Hashtable frames)
			throws IOException {
		int used = 0;
		if (ver >= 3 && (flags & 0x40) != 0) {
			byte[] e = new byte[4];
			used += readFully(in, e, 0, 4);
			int ext = ver == 4 ? syncsafe(e, 0) - 4 : int32(e, 0);
			if (ext < 0 || ext > size - used)
				return used;
			skipFully(in, ext);
			used += ext;
		}
		int headLen = ver == 2 ? 6 : 10;
		byte[] fh = new byte[10];
		while (size - used >= headLen) {
			if (readFully(in, fh, 0, headLen) < headLen)
				break;
			used += headLen;
			if (fh[0] == 0)
				break; // padding
			String id;
			int len;
			int fflags = 0;
			if (ver == 2) {
				id = v22Id("" + (char) fh[0] + (char) fh[1] + (char) fh[2]);
				len = ((fh[3] & 0xFF) << 16) | ((fh[4] & 0xFF) << 8) | (fh[5] & 0xFF);
			} else {
				id = "" + (char) fh[0] + (char) fh[1] + (char) fh[2] + (char) fh[3];
				len = ver == 3 ? int32(fh, 4) : syncsafe(fh, 4);
				fflags = fh[9] & 0xFF;
			}
			if (len < 0 || len > size - used)
				break;
			int known = id == null ? -1 : "TIT2 TPE1 TALB TCON TLEN USLT".indexOf(id);
			boolean wanted = known >= 0 && known % 5 == 0 && id.length() == 4 && !frames.containsKey(id);
			if (ver == 3 && (fflags & 0xC0) != 0)
				wanted = false; // compressed or encrypted
			if (ver == 4 && (fflags & 0x0C) != 0)
				wanted = false;
			if (!wanted) {
				skipFully(in, len);
				used += len;
				continue;
			}
			byte[] data = new byte[len];
			used += readFully(in, data, 0, len);
			int off = 0;
			if (ver == 4 && (fflags & 0x01) != 0)
				off = 4; // data length indicator
			if (ver == 4 && ((fflags & 0x02) != 0 || (flags & 0x80) != 0)) {
				data = unsync(data, off, len - off);
				off = 0;
			}
			if (off >= data.length)
				continue;
			int enc = data[off];
			String text;
			if (id.equals("USLT")) {
				int start = off + 4; // encoding, language
				int textStart = data.length;
				boolean wide = enc == 1 || enc == 2;
				for (int i = start; i < data.length; i += wide ? 2 : 1) {
					if (data[i] == 0 && (!wide || (i + 1 < data.length && data[i + 1] == 0))) {
						textStart = i + (wide ? 2 : 1);
						break;
					}
				}
				text = trimNul(decode(data, textStart, data.length, enc));
			} else {
				text = trimNul(decode(data, off + 1, data.length, enc));
				int nul = text.indexOf('\0');
				if (nul >= 0)
					text = text.substring(0, nul); // first of several values
				text = text.trim();
			}
			if (text.length() > 0)
				frames.put(id, text);
		}
		return used;
	}

	private static String v22Id(String id) {
		String[] map = { "TT2", "TIT2", "TP1", "TPE1", "TAL", "TALB", "TCO", "TCON", "TLE", "TLEN",
				"ULT", "USLT" };
		for (int i = 0; i < map.length; i += 2) {
			if (map[i].equals(id))
				return map[i + 1];
		}
		return null;
	}

	/** Text in ID3 encoding enc: 0 ISO-8859-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8. */
	private static String decode(byte[] b, int off, int end, int enc) {
		if (off >= end)
			return "";
		if (enc == 3) {
			try {
				return new String(b, off, end - off, "UTF-8");
			} catch (Exception e) {
				enc = 0;
			}
		}
		StringBuffer sb = new StringBuffer(end - off);
		if (enc != 1 && enc != 2) {
			for (int i = off; i < end; i++)
				sb.append((char) (b[i] & 0xFF));
			return sb.toString();
		}
		boolean le = false;
		for (int i = off; i + 1 < end; i += 2) {
			int c = le ? ((b[i + 1] & 0xFF) << 8) | (b[i] & 0xFF) : ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
			if (enc == 1 && (c == 0xFEFF || c == 0xFFFE)) {
				if (c == 0xFFFE)
					le = !le; // byte order mark read the other way round
				continue;
			}
			sb.append((char) c);
		}
		return sb.toString();
	}

	private static String trimNul(String s) {
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == '\0')
			end--;
		return s.substring(0, end);
	}

	/** Undoes ID3 unsynchronisation (0xFF 0x00 -> 0xFF). */
	private static byte[] unsync(byte[] b, int off, int len) {
		byte[] out = new byte[len];
		int n = 0;
		for (int i = off; i < off + len; i++) {
			out[n++] = b[i];
			if ((b[i] & 0xFF) == 0xFF && i + 1 < off + len && b[i + 1] == 0)
				i++;
		}
		byte[] result = new byte[n];
		System.arraycopy(out, 0, result, 0, n);
		return result;
	}

	private static int syncsafe(byte[] b, int off) {
		return ((b[off] & 0x7F) << 21) | ((b[off + 1] & 0x7F) << 14) | ((b[off + 2] & 0x7F) << 7)
				| (b[off + 3] & 0x7F);
	}

	private static int int32(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8)
				| (b[off + 3] & 0xFF);
	}

	private static int readFully(InputStream in, byte[] b, int off, int len) throws IOException {
		int total = 0;
		while (total < len) {
			int n = in.read(b, off + total, len - total);
			if (n < 0)
				break;
			total += n;
		}
		return total;
	}

	private static void skipFully(InputStream in, long n) throws IOException {
		while (n > 0) {
			long s = in.skip(n);
			if (s <= 0) {
				if (in.read() < 0)
					return;
				s = 1;
			}
			n -= s;
		}
	}

	/** [0]: the MIME type for Manager.createPlayer. */
	public static String[] getMimeTypes(String path) {
		String p = path == null ? "" : path.toLowerCase();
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
		if (server != null && server.length() > 0 && url.toLowerCase().startsWith("http://203.0.113.")) {
			int cut = 7;
			while (cut < url.length() && url.charAt(cut) != '/' && url.charAt(cut) != '?')
				cut++;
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
			if (code != HttpConnection.HTTP_OK && code != HttpConnection.HTTP_PARTIAL)
				throw new IOException("HTTP " + code);
			InputStream in = new ConnectionStream(conn.openInputStream(), conn);
			conn = null;
			return in;
		} finally {
			close(conn);
		}
	}

	private static void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static void close(Connection c) {
		if (c != null) {
			try {
				c.close();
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
				conn = null;
				if (c != null)
					c.close();
			}
		}
	}
}
