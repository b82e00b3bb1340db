import java.io.InputStream;

/**
 * A media record of RMS store "MediaInfo1". Serialized fields, in this order, each followed by
 * "[@#$]": 0 title, 1 author (content id), 2 description, 3 attachId, 4 path (the key),
 * 5 tag, 6 size, 7 url, 8 artist, 9 album, 10 fileName, 11 genre.
 */
public class ItemRecord {
	public String title = "";
	public String author = "";
	public String description = "";
	public String attachId = "";
	public String path = "";
	public String tag = "";
	public String size = "";
	public String url = "";
	public String artist = "";
	public String album = "";
	public String fileName = "";
	public String genre = "";

	// not serialized
	public String recordId;
	public String lyrics;
	public String durationSeconds;
	public InputStream stream;

	public ItemRecord() {
	}

	public ItemRecord(byte[] data) {
		String[] f = null;
		try {
			f = StringUtil.split(new String(data, "UTF-8"), "[@#$]");
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		int n = f.length;
		if (n > 0) title = f[0];
		if (n > 1) author = f[1];
		if (n > 2) description = f[2];
		if (n > 3) attachId = f[3];
		if (n > 4) path = f[4];
		if (n > 5) tag = f[5];
		if (n > 6) size = f[6];
		if (n > 7) url = f[7];
		if (n > 8) artist = f[8];
		if (n > 9) album = f[9];
		if (n > 10) fileName = f[10];
		if (n > 11) genre = f[11];
	}

	public byte[] toBytes() {
		String[] f = { title, author, description, attachId, path, tag, size, url,
				artist, album, fileName, genre };
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < f.length; i++) {
			sb.append(f[i] == null ? "" : f[i]).append("[@#$]");
		}
		byte[] result = null;
		try {
			result = sb.toString().getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
