/**
 * 配置记录
 */
public class ConfigRecord {
	public String name;
	public String author;
	public String version;
	public String date;
	public String description;
	public String language;

	public ConfigRecord() {
	}

	/**
	 * 从记录中得到配置
	 * 
	 * @param data
	 */
	public ConfigRecord(byte[] data) {
		String tmp = "";

		// 根据记录内容创建字符串
		try {
			tmp = new String(data, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			data = null;
		}

        // 分割上面解析出来的数据
		String[] values = StringUtil.split(tmp, "[@#$]");
		name = values[0];
		author = values[1];
		version = values[2];
		date = values[3];
		description = values[4];
		language = values[5];
	}

	public byte[] toBytes() {
        // 定义一个数组
        byte[] result = null;
        try {
            StringBuffer tmp = new StringBuffer();
    
            tmp.append(name).append("[@#$]");
            tmp.append(author).append("[@#$]");
            tmp.append(version).append("[@#$]");
            tmp.append(date).append("[@#$]");
            tmp.append(description).append("[@#$]");
            tmp.append(language).append("[@#$]");

            result = tmp.toString().getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
	}
}
