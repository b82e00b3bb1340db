import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Talks to the operator's content server. Every reply is UTF-8 text: the first line is the
 * result code ("000000" is success), the other lines are the answer. A search answers one
 * line per track: title|url|size|contentid|attachid|groupcode|artist.
 */
public class ApiClient {
	public static final String OK = "000000";

	/** Asks for a text by name, e.g. "help"; a failure comes back in content. */
	public static ReplyData fetch(String name) {
		ReplyData reply = new ReplyData();
		try {
			ServerMessage message = request("http://203.0.113.10/rdp/v5.0/" + name + ".aspx");
			if (message.detail != null)
				reply.content = message.detail;
			else if (OK.equals(message.title))
				reply.text = message.message;
			else
				reply.content = new ErrorDetail(message.message);
		} catch (Exception e) {
			reply.content = new ErrorDetail(e.getMessage());
		}
		return reply;
	}

	public static ServerMessage request(String url) throws Exception {
		InputStream in = StringUtil.openStream(url, "GET", null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		String reply = new String(out.toByteArray(), "UTF-8");
		int end = reply.indexOf('\n');
		String code = (end < 0 ? reply : reply.substring(0, end)).trim();
		ServerMessage message = new ServerMessage();
		if (code.length() != 6) {
			message.detail = new ErrorDetail("\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u043e\u0442\u0432\u0435\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430");
			return message;
		}
		message.title = code;
		message.message = end < 0 ? "" : reply.substring(end + 1).trim();
		return message;
	}

	/** The tracks found by a search URL, as TrackRecords. */
	public static Vector search(String url) throws Exception {
		ServerMessage message = request(url);
		if (message.detail != null)
			throw new Exception(message.detail.text);
		if (!OK.equals(message.title))
			throw new Exception(message.message);
		Vector rows = new Vector();
		String[] lines = StringUtil.split(message.message, "\n");
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().length() == 0)
				continue;
			String[] fields = StringUtil.split(lines[i].trim(), "|");
			if (fields.length < 6)
				throw new Exception("\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u043e\u0442\u0432\u0435\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430");
			TrackRecord row = new TrackRecord();
			row.rowIndex = rows.size();
			row.title = fields[0];
			row.url = fields[1];
			row.attributes.put("size", fields[2]);
			row.attributes.put("contentid", fields[3]);
			row.attributes.put("attachid", fields[4]);
			row.attributes.put("groupcode", fields[5]);
			row.attributes.put("artist", fields.length > 6 ? fields[6] : "");
			rows.addElement(row);
		}
		return rows;
	}
}
