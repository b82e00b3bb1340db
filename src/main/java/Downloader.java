/*
 * Streams a track of size bytes in ranged HTTP chunks into whichever of the player's two buffers
 * is free, reporting the percent and a result for each chunk through the callback until it is
 * done, stopped or fails.
 */
import java.io.InputStream;

/**
 * Downloads an online track in chunks of AppConfig.streamChunkSize KB with HTTP ranges, filling the
 * player's two buffers in turn: while one buffer plays, the next chunk goes into the other.
 */
public class Downloader extends Thread {
	public static volatile boolean stopped = false;
	public static boolean finished = true;

	private PlayerCanvas canvas;
	private String url;
	private int size;
	private TextCallback callback;

	public Downloader(PlayerCanvas canvas, String url, int size, TextCallback callback) {
		this.canvas = canvas;
		this.url = url;
		this.size = size;
		this.callback = callback;
	}

	public void run() {
		finished = false;
		int pos = 0;
		int buffer = 0;
		try {
			while (!stopped && pos < size) {
				buffer = PlayerCanvas.getFreeBuffer();
				// 0 means both buffers still hold unplayed data, so it polls every 100 ms.
				if (buffer == 0) {
					Thread.sleep(100);
					continue;
				}
				// The last chunk is cut to what is left: with 64 KB chunks and size 150000, the
				// reads are 65536, 65536 and 18928 bytes.
				byte[] data = read(pos, Math.min(AppConfig.streamChunkSize * 1024, size - pos));
				if (stopped)
					break;
				pos += data.length;
				// 100L keeps pos * 100 from overflowing int on large files.
				callback.onValue(pos * 100L / size + "%");
				if (buffer == 1)
					canvas.primaryBuffer = data;
				else
					canvas.secondaryBuffer = data;
				if (pos >= size)
					PlayerCanvas.lastChunkLoaded = true;
				// Result 0 marks the last chunk, 1 a chunk with more to come, 2 a failure.
				callback.onLoadResult((byte) (pos >= size ? 0 : 1), buffer, "", url);
			}
		} catch (Exception e) {
			e.printStackTrace();
			callback.onLoadResult((byte) 2, buffer, e.getMessage(), url);
		} finally {
			finished = true;
		}
	}

	private byte[] read(int from, int length) throws Exception {
		// Range ends are inclusive: from 65536 with length 65536 gives "bytes=65536-131071".
		InputStream in = StringUtil.openStream(url, "GET", "bytes=" + from + "-" + (from + length - 1));
		byte[] data = new byte[length];
		int count = 0;
		try {
			int n;
			while (count < length && (n = in.read(data, count, length - count)) != -1) {
				count += n;
			}
		} finally {
			in.close();
		}
		if (count < length)
			throw new Exception("\u041f\u043e\u0442\u043e\u043a \u043f\u0440\u0435\u0440\u0432\u0430\u043d");
		return data;
	}
}
