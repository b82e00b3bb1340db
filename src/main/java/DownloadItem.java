/**
 * Holds one download entry as ten strings and converts nine of them to and from UTF-8 bytes, in
 * the order title, path, url, size, order, author, description, category and tag, each followed by
 * the "[@#$]" separator. The byte constructor copies the input, decodes it, splits it with
 * StringUtil.split and assigns the parts by position, so it needs at least nine parts. progress is
 * not serialized and stays in memory only, and all fields default to empty strings rather than
 * null.
 */
public class DownloadItem {
	public String path = "";
	public String title = "";
	public String url = "";
	public String size = "";
	public String progress = "";
	public String order = "";
	public String author = "";
	public String description = "";
	public String category = "";
	public String tag = "";

	public DownloadItem() {

	}

	public DownloadItem(byte[] data) {
		byte[] dataBak = new byte[data.length];
		System.arraycopy(data, 0, dataBak, 0, data.length);
		String strOfData = "";
		try {
			strOfData = new String(dataBak, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String[] titleArray = StringUtil.split(strOfData, "[@#$]");
		title = titleArray[0];
		path = titleArray[1];
		url = titleArray[2];
		size = titleArray[3];
		order = titleArray[4];
		author = titleArray[5];
		description = titleArray[6];
		category = titleArray[7];
		tag = titleArray[8];
	}
	
	public byte[] toBytes(){
		String strOfThis = title + "[@#$]" + path + "[@#$]"+ url+ "[@#$]" + size
			+ "[@#$]" + order+ "[@#$]" + author + "[@#$]"
			+ description + "[@#$]" + category + "[@#$]" +tag + "[@#$]";
		byte[] dataOfThis = null;
		try {
			dataOfThis = strOfThis.getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataOfThis;
	}
}
