/*
 * ContentServer: a stand-in for the operator's content server (NOT the real one).
 * It binds 127.0.0.1 only and does the real work from what the client sends: searches
 * a small catalogue of MP3 files by the ID3v2 tags read from the files themselves, serves
 * their bytes with HTTP ranges, keeps the download log, and answers the club questions.
 * Joining the club is paid: it answers unpaid unless a test calls setPaid(true);
 * no HTTP request can change that.
 *
 * Replies are UTF-8 plain text, lines separated by "\n": first line "000000" then the
 * text on success; a six-digit non-zero code then a message in Russian on failure.
 * Paths (all under /rdp/v5.0/): searchcontent.aspx?title=<Base64 of UTF-8>, files/<name>,
 * help.aspx, OperateRecord.aspx?..., sub/querymonth.aspx?contentid=.., tone/subscribe.aspx.
 * A search row is: title|url|size|contentid|attachid|groupcode|artist
 *
 * Catalogue folder: the system property "catalogue", default "stubs/server/catalogue"
 * relative to the working directory (the project root, as under Maven).
 * Run by hand: java [-Dcatalogue=DIR] ContentServer [port]   (default port 8077)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentServer implements HttpHandler {
	static final String BASE = "/rdp/v5.0/";
	static final String FILE_URL = "http://203.0.113.29/rdp/v5.0/files/";

	static class Track {
		File file;
		String title, artist, album, contentId, attachId, groupCode;
	}

	private final HttpServer server;
	private final ExecutorService pool;
	private final List<Track> tracks = new ArrayList<Track>();
	private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private volatile boolean paid = false;

	public static ContentServer start(int port) throws IOException {
		return start(port, new File(System.getProperty("catalogue", "stubs/server/catalogue")));
	}

	public static ContentServer start(int port, File catalogue) throws IOException {
		return new ContentServer(port, catalogue);
	}

	private ContentServer(int port, File catalogue) throws IOException {
		File[] files = catalogue.listFiles();
		if (files == null) throw new IOException("no catalogue folder: " + catalogue.getAbsolutePath());
		Arrays.sort(files);
		for (File f : files) {
			if (!f.getName().toLowerCase(Locale.ROOT).endsWith(".mp3")) continue;
			Track t = readTags(f);
			int n = tracks.size() + 1;
			t.contentId = "C" + String.format("%04d", n);
			t.attachId = "A" + String.format("%04d", n);
			t.groupCode = "G" + String.format("%02d", n);
			tracks.add(t);
		}
		if (tracks.isEmpty()) throw new IOException("no .mp3 files in " + catalogue.getAbsolutePath());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		pool = Executors.newCachedThreadPool();
		server.setExecutor(pool);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); pool.shutdownNow(); }

	public void setPaid(boolean paid) { this.paid = paid; }

	public List<String> getLog() { synchronized (log) { return new ArrayList<String>(log); } }

	public static void main(String[] args) throws IOException {
		ContentServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8077);
		System.out.println("ContentServer on http://127.0.0.1:" + s.getPort());
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			String p = path.startsWith(BASE) ? path.substring(BASE.length()) : null;
			String lp = p == null ? "" : p.toLowerCase(Locale.ROOT);
			if (!"GET".equals(ex.getRequestMethod()) || p == null) notFound(ex);
			else if (lp.equals("searchcontent.aspx")) search(ex, param(query, "title"));
			else if (p.startsWith("files/")) sendFile(ex, p.substring(6));
			else if (lp.equals("help.aspx")) reply(ex, "000000", HELP);
			else if (lp.equals("operaterecord.aspx")) {
				log.add(query == null ? "" : query);
				reply(ex, "000000", "OK");
			} else if (lp.equals("sub/querymonth.aspx")) reply(ex, "000000", paid ? "1" : "0");
			else if (lp.equals("tone/subscribe.aspx")) {
				if (paid) reply(ex, "000000", "Вы вступили в музыкальный клуб. Приятного прослушивания!");
				else reply(ex, "200001", "Недостаточно средств на счёте: оплата не подтверждена. Вступление в музыкальный клуб не выполнено.");
			} else notFound(ex);
		} finally {
			ex.close();
		}
	}

	static final String HELP = "Поиск: введите название песни, имя исполнителя или альбома в строке поиска на главном экране.\n"
			+ "Загрузка: выберите песню в результатах поиска и нажмите «Загрузить»; прерванную загрузку можно продолжить.\n"
			+ "Очередь загрузок: прерванные загрузки остаются в очереди; их можно переставлять, удалять и продолжать. «Очистить кэш-память» удаляет их недокачанные части.\n"
			+ "Слушать онлайн: песню из результатов поиска можно слушать, не сохраняя её в памяти телефона.\n"
			+ "Музыкальный клуб: участники клуба слушают песни целиком; не участникам доступен только фрагмент.";

	private void search(HttpExchange ex, String raw) throws IOException {
		String title = decodeTitle(raw);
		if (title == null || title.trim().length() == 0) {
			reply(ex, "100001", "Неверный запрос: не указано название для поиска.");
			return;
		}
		String q = title.trim().toLowerCase(Locale.ROOT);
		StringBuilder sb = new StringBuilder("000000");
		for (Track t : tracks) {
			if (!(has(t.title, q) || has(t.artist, q) || has(t.album, q))) continue;
			sb.append('\n').append(clean(t.title)).append('|').append(FILE_URL).append(t.file.getName())
					.append('|').append(t.file.length()).append('|').append(t.contentId).append('|').append(t.attachId)
					.append('|').append(t.groupCode).append('|').append(clean(t.artist));
		}
		send(ex, 200, sb.toString());
	}

	private static boolean has(String field, String q) {
		return field != null && field.toLowerCase(Locale.ROOT).contains(q);
	}

	private static String clean(String s) {
		return s == null ? "" : s.replace('|', '/').replace('\n', ' ').replace('\r', ' ');
	}

	/** Base64 of UTF-8; tolerates %2B %2F %3D and URL-safe letters. Null when missing or undecodable. */
	static String decodeTitle(String raw) {
		if (raw == null) return null;
		String s = raw.replaceAll("(?i)%2B", "+").replaceAll("(?i)%2F", "/").replaceAll("(?i)%3D", "=")
				.replace('-', '+').replace('_', '/').trim();
		try {
			byte[] b = Base64.getDecoder().decode(s);
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
		} catch (Exception e) {
			return null;
		}
	}

	static String param(String query, String name) {
		if (query == null) return null;
		for (String kv : query.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0 && kv.substring(0, i).equalsIgnoreCase(name)) return kv.substring(i + 1);
		}
		return null;
	}

	private void sendFile(HttpExchange ex, String name) throws IOException {
		Track t = null;
		for (Track c : tracks) if (c.file.getName().equals(name)) t = c;
		if (t == null) { notFound(ex); return; }
		long len = t.file.length(), from = 0, to = len - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		boolean partial = false;
		if (range != null && range.matches("\\s*bytes=\\d{0,18}-\\d{0,18}\\s*") && !range.trim().equals("bytes=-")) {
			String[] ab = range.trim().substring(6).split("-", -1);
			if (ab[0].length() == 0) from = Math.max(0, len - Long.parseLong(ab[1])); // bytes=-n: the last n
			else {
				from = Long.parseLong(ab[0]);
				if (ab[1].length() > 0) to = Math.min(len - 1, Long.parseLong(ab[1]));
			}
			if (from >= len || from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				send(ex, 416, "Requested range not satisfiable");
				return;
			}
			partial = true;
		}
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (partial) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
		long count = to - from + 1;
		ex.sendResponseHeaders(partial ? 206 : 200, count);
		RandomAccessFile in = new RandomAccessFile(t.file, "r");
		try {
			OutputStream out = ex.getResponseBody();
			in.seek(from);
			byte[] buf = new byte[8192];
			while (count > 0) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, count));
				if (n < 0) break;
				out.write(buf, 0, n);
				count -= n;
			}
		} finally {
			in.close();
		}
	}

	private static void reply(HttpExchange ex, String code, String text) throws IOException {
		send(ex, 200, code + "\n" + text);
	}

	private static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "Not found");
	}

	private static void send(HttpExchange ex, int status, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		if (!ex.getResponseHeaders().containsKey("Content-Type"))
			ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		ex.getResponseBody().write(b);
	}

	/** Minimal ID3v2.3/2.4 reader: the TIT2, TPE1 and TALB text frames. */
	static Track readTags(File f) throws IOException {
		Track t = new Track();
		t.file = f;
		byte[] d = Files.readAllBytes(f.toPath());
		if (d.length > 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3') {
			int ver = d[3];
			int end = Math.min(d.length, 10 + syncsafe(d, 6));
			int pos = 10;
			if ((d[5] & 0x40) != 0) pos += ver == 3 ? 4 + be32(d, 10) : syncsafe(d, 10); // extended header
			while (pos + 10 <= end && d[pos] != 0) {
				String id = new String(d, pos, 4, StandardCharsets.ISO_8859_1);
				int size = ver >= 4 ? syncsafe(d, pos + 4) : be32(d, pos + 4);
				int body = pos + 10;
				if (size < 0 || body + size > end) break;
				if (size > 1 && id.equals("TIT2")) t.title = text(d, body, size);
				else if (size > 1 && id.equals("TPE1")) t.artist = text(d, body, size);
				else if (size > 1 && id.equals("TALB")) t.album = text(d, body, size);
				pos = body + size;
			}
		}
		if (t.title == null) t.title = f.getName().replaceFirst("\\.[^.]*$", "");
		return t;
	}

	private static String text(byte[] d, int off, int size) {
		int enc = d[off];
		String cs = enc == 1 ? "UTF-16" : enc == 2 ? "UTF-16BE" : enc == 3 ? "UTF-8" : "ISO-8859-1";
		String s = new String(d, off + 1, size - 1, java.nio.charset.Charset.forName(cs));
		int z = s.indexOf('\0');
		return (z >= 0 ? s.substring(0, z) : s).trim();
	}

	private static int syncsafe(byte[] d, int i) {
		return (d[i] & 0x7F) << 21 | (d[i + 1] & 0x7F) << 14 | (d[i + 2] & 0x7F) << 7 | (d[i + 3] & 0x7F);
	}

	private static int be32(byte[] d, int i) {
		return (d[i] & 0xFF) << 24 | (d[i + 1] & 0xFF) << 16 | (d[i + 2] & 0xFF) << 8 | (d[i + 3] & 0xFF);
	}
}
