/**
 * 配置记录
 * A playlist entry of RMS store "PlylstItm1": path (the key), playlist, title, order, size, contentId.
 */
public class ConfigRecord {
	public String path;
	public String playlist;
	public String title;
	public String order;
	public String size;
	public String contentId;

	public ConfigRecord() {
	}

	/**
	 * 从记录中得到配置
	 * 
	 * @param data
	 */
	public ConfigRecord(byte[] data) {
		// Starts empty, so if decoding fails the split below works on an empty string.
		String tmp = "";

		// 根据记录内容创建字符串
		try {
			tmp = new String(data, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Clears only the local parameter reference; the caller's array is untouched.
			data = null;
		}

        // 分割上面解析出来的数据
		String[] values = StringUtil.split(tmp, "[@#$]");
		path = values[0];
		playlist = values[1];
		title = values[2];
		order = values[3];
		size = values[4];
		contentId = values[5];
	}

	public byte[] toBytes() {
        // 定义一个数组
        byte[] result = null;
        try {
            StringBuffer tmp = new StringBuffer();
    
            // Every field, including the last, is followed by the separator, so records end with
            // it. A null field is written as the text "null" by StringBuffer.append.
            tmp.append(path).append("[@#$]");
            tmp.append(playlist).append("[@#$]");
            tmp.append(title).append("[@#$]");
            tmp.append(order).append("[@#$]");
            tmp.append(size).append("[@#$]");
            tmp.append(contentId).append("[@#$]");

            // If the encoding fails, the exception is printed and null is returned.
            result = tmp.toString().getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
	}
}
