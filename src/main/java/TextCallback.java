/**
 * Receives the progress and the result of the online stream's download.
 */
public interface TextCallback {

	/** Progress text, e.g. "35%". */
	void onValue(String value);

	/**
	 * @param result 0 the last chunk, 1 a chunk, 2 failed
	 * @param buffer the buffer that was filled (1 or 2)
	 * @param text message
	 * @param url the stream's url
	 */
	void onLoadResult(byte result, int buffer, String text, String url);
}
