/**
 * Told of the progress of the downloads.
 */
public interface DownloadListener {

	/**
	 * @param what 3 while downloading, 0 when cancelled
	 * @param path the file name
	 * @param total bytes downloaded so far
	 */
	void onProgress(int what, String path, int total);

	void onFinished(String path);
}
