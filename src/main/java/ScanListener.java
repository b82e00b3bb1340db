/**
 * Told how the scan of the phone's memory goes; current is null once it is over.
 */
public interface ScanListener {
	/**
	 * Called on the scanning thread with running totals.
	 */
	void updateProgress(String current, int folders, int files, int music);
}
