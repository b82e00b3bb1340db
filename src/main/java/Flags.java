/**
 * Flags shared by the download threads and the screens.
 */
public class Flags {
	// 在线播放中
	public static boolean active = false;
	// 正在删除下载项
	public static boolean deleting = false;
	// 正在下载
	public static volatile boolean downloading = false;
}
