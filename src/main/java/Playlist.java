/**
 * A named playlist (RMS store "PlayList1"): record id, name.
 */
public class Playlist {
	public String recordId = "";
	public String name = "";

	public Playlist() {
	}

	public Playlist(byte[] data) {
		try {
			// Fields are split on "[@#$]"; fields that are missing keep their empty defaults, and
			// a decode failure leaves both fields empty.
			String[] fields = StringUtil.split(new String(data, "UTF-8"), "[@#$]");
			if (fields.length > 0)
				recordId = fields[0];
			if (fields.length > 1)
				name = fields[1];
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public byte[] toBytes() {
		byte[] result = null;
		try {
			StringBuffer sb = new StringBuffer();
			// A null is written as an empty string, and each field, the last one too, is followed
			// by the separator that the constructor splits on.
			sb.append(recordId == null ? "" : recordId).append("[@#$]");
			sb.append(name == null ? "" : name).append("[@#$]");
			result = sb.toString().getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
