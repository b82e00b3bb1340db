/*
 * Drives a full-screen Canvas through a chunked, resumable HTTP download of one file, and offers a
 * static variant that downloads a queued item with no UI. A caller sets next, then calls
 * prepare(), and startDownloadThread() runs download() off the UI thread. download() fetches byte
 * ranges into a temporary record, updates the progress fields that paint() draws, and finishes by
 * saving tag metadata, adding the file to the recently loaded list and sending a GET to a logging
 * URL. Soft keys and touches map to the two labels, and runCommand() acts on whichever label is
 * shown. Listeners in a static Vector are shared by every instance and by downloadItem().
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Paints in two modes: LOADING shows the path lines, a progress bar and size, speed and time text;
 * LOADED shows the wrapped message. The two softkey labels change with each state, and runCommand
 * matches them by text.
 */
public class DownloadScreen extends Canvas implements ByteHandler {

	/**
	 * Request being downloaded; prepare(), registerTask() and download() read it, so it must be
	 * set before any of them runs.
	 */
	public ItemRequest next = null;

	/**
	 * Copy of the request's fields made by prepare(); runCommand uses its path to find the file in
	 * the recently loaded list, and download uses its fileName to remove the finished item from
	 * ItemStore.
	 */
	public ItemRecord current = new ItemRecord();

	public String httpname;

	/**
	 * Set when download() starts; elapsed time and average speed are measured from here, so bytes
	 * that were already cached are not counted.
	 */
	public long startTime;

	/**
	 * Wrapped path lines built by prepare(); paint dereferences this in LOADING mode, so prepare
	 * must run before the first paint.
	 */
	public String[] textLines = null;

	public String title = "\u0421\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u0435 \u0444\u0430\u0439\u043b\u0430";

	/**
	 * Whole percent of length reached so far; it can pass 100 if more bytes than length arrive,
	 * which is why paint clamps the bar width.
	 */
	public int percent = 0;

	public String sizeText = "\u0417\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u043e/\u0432\u0441\u0435\u0433\u043e: \u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e",
			speedText = "\u0421\u0440\u0435\u0434\u043d\u044f\u044f \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u044c \u0441\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u044f: \u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u0430",
			timeText = "\u0412\u0440\u0435\u043c\u044f \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438: \u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e";

	public String[] message = null;

	/**
	 * tWidth is the text width that showMessage wraps to; secureMargin is overwritten with the
	 * title height on every paint.
	 */
	public int screenWidth, screenHeight, tWidth, secureMargin = 20;

	public Image imgMenu = null;

	public AppController controller;

	/**
	 * Written by stop() on the UI thread and read by the download thread at the top of each chunk;
	 * volatile makes the write visible there.
	 */
	public volatile boolean stopRequested;

	/**
	 * Static flag checked by downloadItem before each chunk is stored; a chunk is written only
	 * while it is true.
	 */
	public static boolean exitdown = true;

	private String leftLabel = "", rightLabel = "";

	private Timer repaintTimer = null;

	private static final int LOADING = 1;

	private static final int LOADED = 2;

	/**
	 * Chooses which body paint draws; download, prepare and startDownloadThread switch it.
	 */
	private int appearance = LOADING;

	/**
	 * Static, so registered listeners receive progress from every DownloadScreen instance and from
	 * downloadItem alike.
	 */
	private static Vector listeners = new Vector();

	public DownloadScreen(AppController controller1) {

		controller = controller1;
		// Full-screen mode is set before reading width and height so the stored sizes cover the
		// whole display; they are not read again later.
		setFullScreenMode(true);

		screenWidth = getWidth();
		screenHeight = getHeight();
		// The width available for wrapped text, between the margins of BaseScreen.
		tWidth = screenWidth - BaseScreen.leftMargin - BaseScreen.rightMargin;

		try {
			// A failed load leaves imgMenu null and only logs the error.
			imgMenu = Image.createImage("/15.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

		rightLabel = "\u041d\u0430\u0437\u0430\u0434";
	}

	/**
	 * Splits s into lines no wider than tWidth and stores them in message for the LOADED view.
	 * Width is measured on s.substring(startIndex, i) as i grows: when it equals tWidth the line
	 * is cut at i; when it first exceeds tWidth the cut falls one character earlier, at i - 1. The
	 * remaining tail becomes the last line, so an empty s gives a single empty line.
	 */
	public void showMessage(String s) {
		Vector tokens = new Vector();
		int startIndex = 0;

		// wrap the text into lines that fit the screen width
		for (int i = 0; i < s.length(); i++) {
			if (BaseScreen.font.stringWidth(s.substring(startIndex, i)) == tWidth) {
				tokens.addElement(s.substring(startIndex, i));
				startIndex = i;
			} else if (BaseScreen.font.stringWidth(s.substring(startIndex, i)) > tWidth) {
				tokens.addElement(s.substring(startIndex, i - 1));
				startIndex = i - 1;
			}
		}
		tokens.addElement(s.substring(startIndex));
		message = new String[tokens.size()];
		tokens.copyInto(message);

		// Only asks for a repaint; paint shows message only once appearance is LOADED.
		repaint();
	}

	public void paint(Graphics g) {
		// The color is saved here and restored at the end so later drawing on the same Graphics is
		// not affected.
		int oldColor = g.getColor();
		// Background images from GameScreen are drawn only if that array and its slot are already
		// loaded.
		if (GameScreen.images != null && GameScreen.images[7] != null) {
			g.drawImage(GameScreen.images[7], 0, 0, Graphics.LEFT
					| Graphics.TOP);
		}
		secureMargin = BaseScreen.titleHeight;
		if (GameScreen.images != null && GameScreen.images[22] != null) {
			g.drawImage(GameScreen.images[22], 0, 0, Graphics.LEFT
					| Graphics.TOP);
		}
		BaseScreen.drawText(g, title,
				(screenWidth - BaseScreen.boldFont.stringWidth(title)) / 2, 0);
		g.setColor(0xFFFFFF);
		g.setFont(BaseScreen.font);

		if (appearance == LOADING) {
			// Bar spans four fifths of the screen: a 240-pixel-wide screen gives a 192-pixel bar.
			int barWidth = screenWidth - screenWidth / 5;

			for (int i = 0; i < textLines.length; i++) {

				g.drawString(textLines[i], 5, secureMargin
						+ i * BaseScreen.lineHeight, Graphics.LEFT
						| Graphics.TOP);
			}

			// The percent line sits right below the path lines, and the bar, size, speed and time
			// rows follow one lineHeight apart.
			g.drawString("\u041f\u0440\u043e\u0446\u0435\u043d\u0442:" + percent + "%", 5, secureMargin
					+ textLines.length * BaseScreen.lineHeight, Graphics.LEFT
					| Graphics.TOP);
			g.drawRect(5, secureMargin + BaseScreen.lineHeight
					* (textLines.length + 1) + BaseScreen.lineHeight / 6 - 1,
					barWidth, 10);
			g.setColor(0xC3C3C3);
			g.fillRect(6, secureMargin + BaseScreen.lineHeight
					* (textLines.length + 1) + BaseScreen.lineHeight / 6,
					barWidth - 1, 9);

			g.setColor(200, 0, 0);

			// Red fill is (barWidth - 4) * percent / 100, capped at barWidth - 4; with barWidth
			// 192 and percent 50 it is 94 pixels wide.
			g
					.fillRect(
							8,
							secureMargin + BaseScreen.lineHeight
									* (textLines.length + 1)
									+ BaseScreen.lineHeight / 6 + 1,
							(barWidth - 4) * percent / 100 <= barWidth - 4 ? (barWidth - 4)
									* percent / 100
									: barWidth - 4, 7);
			g.setColor(0xFFFFFF);

			g.drawString(sizeText, 5, secureMargin + BaseScreen.lineHeight
					* (textLines.length + 1) + BaseScreen.lineHeight / 6 + 11,
					Graphics.LEFT | Graphics.TOP);

			g.drawString(speedText, 5, secureMargin + BaseScreen.lineHeight
					* (textLines.length + 2) + BaseScreen.lineHeight / 6 + 11,
					Graphics.LEFT | Graphics.TOP);

			g.drawString(timeText, 5, secureMargin + BaseScreen.lineHeight
					* (textLines.length + 3) + BaseScreen.lineHeight / 6 + 11,
					Graphics.LEFT | Graphics.TOP);

		} else if (appearance == LOADED) {
			for (int i = 0; i < message.length; i++) {
				g.drawString(message[i], 5, secureMargin + BaseScreen.lineHeight
						* i, Graphics.LEFT | Graphics.TOP);
			}
		}

		// The menu strip is anchored at the bottom edge, and the labels below are centered
		// vertically within its height.
		if (imgMenu != null) {
			g.drawImage(imgMenu, 0, screenHeight, Graphics.LEFT
					| Graphics.BOTTOM);
		}

		g.setFont(BaseScreen.boldFont);
		g.setColor(0xFFFFFF);
		if (leftLabel != null && leftLabel.length() != 0) {
			g.drawString(leftLabel, 10, screenHeight
					- (imgMenu.getHeight() - BaseScreen.boldFont.getHeight()) / 2,
					Graphics.LEFT | Graphics.BOTTOM);
		}
		if (rightLabel != null && rightLabel.length() != 0) {
			g
					.drawString(rightLabel, getWidth() - 10, screenHeight
							- (imgMenu.getHeight() - BaseScreen.boldFont
									.getHeight()) / 2, Graphics.RIGHT
							| Graphics.BOTTOM);
		}
		g.setColor(oldColor);
	}


	/**
	 * A touch inside the menu strip on the left half triggers the left label's command and on the
	 * right half the right one; a tap exactly on the midpoint triggers neither.
	 */
	public void pointerPressed(int x, int y) {
		if (isLeftKey(x, y)) {
			runCommand(leftLabel);
		} else if (isRightKey(x, y)) {
			runCommand(rightLabel);
		}
	}

	private boolean isLeftKey(int x, int y) {
		if (y > screenHeight - imgMenu.getHeight()
				&& x < imgMenu.getWidth() / 2) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isRightKey(int x, int y) {
		if (y > screenHeight - imgMenu.getHeight()
				&& x > imgMenu.getWidth() / 2) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only the two soft keys from AppConfig are handled, and an empty label makes its key do
	 * nothing.
	 */
	public void keyPressed(int keyCode) {
		if (keyCode == AppConfig.softKeyLeft) {
			if (leftLabel != null && leftLabel.length() != 0) {
				runCommand(leftLabel);
			}
		} else if (keyCode == AppConfig.softKeyRight) {
			if (rightLabel != null && rightLabel.length() != 0) {
				runCommand(rightLabel);
			}
		}
	}

	/**
	 * Dispatches on the label text itself, so these strings must stay identical to those assigned
	 * to leftLabel and rightLabel elsewhere in this class. The stop label first sets the stop
	 * flag, then goes back.
	 */
	public void runCommand(String command) {
		if (command.equals("\u0421\u0442\u043e\u043f")) {
			stop();
			controller.goBack();
		} else if (command.equals("\u041d\u0430\u0437\u0430\u0434")) {
			controller.goBack();
		} else if (command.equals("\u041e\u0442\u043a\u0440\u044b\u0442\u044c")) {
			Object[] args = new Object[4];
			// Looks up current.path in the recently loaded list; if it is not found, index ends
			// equal to the list size. Index, list, title and a mode number are passed to screen 6.
			final PlaylistStore ps = PlaylistStore.getInstance();
			final Vector loaded = ps.getRecentlyLoaded();
			int index = 0;
			for (index = 0; index<loaded.size(); index++) {
				final ConfigRecord record = (ConfigRecord) loaded.elementAt(index);
				if (record.path.equals(current.path))
					break;
			}
			if (index > loaded.size())
				index = loaded.size();
			args[0] = new Integer(index);
			args[1] = loaded;
			args[2] = "\u041f\u043b\u0435\u0435\u0440 - \u041f\u043e\u0441\u043b\u0435\u0434\u043d\u0438\u0435";
			args[3] = new Integer(2);
			controller.showScreen(6, args);
		} else if (command.equals("\u041f\u0435\u0440\u0435\u0439\u0442\u0438 \u043a \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0435")) {
			// Resume label: starts a new download thread that continues from the bytes already
			// cached.
			startDownloadThread();
		} else if (command.equals("\u0412\u044b\u0431\u043e\u0440")) {
			controller.goBack();
		}
	}

	/**
	 * Runs on the thread from startDownloadThread; synchronized so one instance never runs two
	 * downloads at once. It returns early, with the choose label and a message, when there is no
	 * storage, the size is unknown or the free space is too small. Otherwise it loops one range
	 * request per iteration until the file is complete, stop() is called or an error occurs, and
	 * then sets the result labels and message.
	 */
	public synchronized void download() throws Exception {
		// Adds the request to the persistent download queue before anything can fail, so an
		// interrupted download can be resumed later.
		registerTask();
		appearance = LOADING;
		MediaInfoStore storage = StringUtil.getStorage();
		if (storage == null) {
			rightLabel = "";
			leftLabel = "\u0412\u044b\u0431\u043e\u0440";
			showMessage("\u041d\u0435\u0442 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u043a \u0441\u0438\u0441\u0442\u0435\u043c\u0435 \u0445\u0440\u0430\u043d\u0435\u043d\u0438\u044f, \u043f\u0440\u043e\u0446\u0435\u0441\u0441 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u043e\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u0442\u0441\u044f");
			return;
		}
		String key = storage.getKey();
		if (next.size == null) {
			rightLabel = "";
			leftLabel = "\u0412\u044b\u0431\u043e\u0440";
			showMessage("\u0420\u0430\u0437\u043c\u0435\u0440 \u0444\u0430\u0439\u043b\u0430 \u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u0435\u043d, \u043f\u0440\u043e\u0446\u0435\u0441\u0441 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u043e\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u0442\u0441\u044f");
			return;
		}
		rightLabel = "";
		leftLabel = "\u0421\u0442\u043e\u043f";
		int maxChunkSize = AppConfig.downloadChunkSize;
		long size = 0;
		// Temporary record name is the file name up to its first dot plus ".tmp": "song.mp3"
		// caches as "song.tmp". The name must contain a dot or substring throws.
		String cache = next.fileName.substring(0, next.fileName.indexOf('.'))
				+ ".tmp";
		// size must be a decimal string; a bad value throws out of download into the thread's
		// catch.
		long length = Integer.parseInt(next.size);
		// Bytes already cached from an earlier attempt; the download resumes at this offset.
		long fs = storage.getRecordSize(key + cache);
		// Only the bytes still missing must fit. The cast requires the store to be an ItemDatabase
		// here.
		if (!((ItemDatabase) storage).hasFreeSpace(length - fs)) {
			leftLabel = "\u0412\u044b\u0431\u043e\u0440";
			rightLabel = "";
			showMessage("\u041e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0438\u0435 \u0441\u0432\u043e\u0431\u043e\u0434\u043d\u043e\u0433\u043e \u043c\u0435\u0441\u0442\u0430 \u043d\u0430 \u0434\u0438\u0441\u043a\u0435, \u043d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c.");
			return;
		}
		HttpConnection conn = null;
		InputStream stream = null;
		startTime = System.currentTimeMillis();
		// Marks a foreground download as active; downloadItem's loop runs only while this is
		// false.
		Flags.downloading = true;
		if (length != 0) {
			// Initial percent shows the resumed offset: 50000 cached of 200000 gives 25.
			percent = (int) (fs * 100 / length);
		}
		sizeText = "\u0417\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u043e/\u0432\u0441\u0435\u0433\u043e:"
				+ StringUtil.formatSize(fs) + "/"
				+ StringUtil.formatSize(length);
		speedText = "\u0421\u0440\u0435\u0434\u043d\u044f\u044f \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u044c \u0441\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u044f: \u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u0430";
		timeText = "\u0412\u0440\u0435\u043c\u044f \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438: \u041d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e";
		repaint();

		// Forces the first frame to draw before the timer and the blocking network calls begin.
		serviceRepaints();
		startRepaintTimer();

		while (!stopRequested) {
			long pos = fs;
			// Completion path: runs once the cached size reaches length, including on the first
			// pass when the file was already fully cached.
			if (fs >= length) {
				storage.selectKey(next.fileName);
				if (storage instanceof ItemDatabase) {
					ItemRecord ir = new ItemRecord();
					ir.author = next.author;
					ir.path = key + next.fileName;
					try {
						MediaTags info = StringUtil.readInfo(key
								+ next.fileName);
						// A blank tag title falls back to the request's title; other tags are
						// copied only when non-empty, and a failed tag read still saves the record
						// with author, path and title.
						if (info.title == null
								|| info.title.trim().length() == 0)
							ir.title = next.title;
						else
							ir.title = info.title;
						if (info.artist != null && info.artist.length() != 0)
							ir.artist = info.artist;
						if (info.album != null && info.album.length() != 0)
							ir.album = info.album;
						if (info.attachId != null
								&& info.attachId.length() != 0)
							ir.attachId = info.attachId;
						if (info.description != null
								&& info.description.length() != 0)
							ir.description = info.description;
						if (info.tag != null && info.tag.length() != 0)
							ir.tag = info.tag;
						if (info.genre != null && info.genre.length() != 0)
							ir.genre = info.genre;
					} catch (Exception e) {
						e.printStackTrace();
					}
					storage.saveMediaInfo(ir);
				}

				PlaylistStore ps = PlaylistStore.getInstance();
				try {
					ps.addRecentlyLoaded(next.title, key + next.fileName,
							next.author);
				} catch (RecordStoreFullException e) {
					leftLabel = "\u0412\u044b\u0431\u043e\u0440";
					rightLabel = "";
					showMessage("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u043f\u0430\u043c\u044f\u0442\u0438 \u0434\u043b\u044f \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438.");
					stopRepaintTimer();
					Flags.downloading = false;
					return;
				}
				String url = "http://203.0.113.29/rdp/v5.0/OperateRecord.aspx?contentid="
						+ next.author + "&attachid=" + next.attachId
						+ "&groupcode=" + next.groupCode + "&size="
						+ next.size + "&flat=" + 1;
				try {
					// The response stream is only opened and closed; failures are logged and do
					// not affect completion.
					close(StringUtil.openStream(url, "GET", null));
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Leaves the loop with fs >= length, which selects the completion message below.
				break;
			}
			int len;
			String ranges;
			try {
				// Chunk length is the smaller of downloadChunkSize KB and the bytes left. With a
				// setting of 100, 102400 bytes; at fs 204800 of 250000 only 45200 remain, so len
				// is 45200.
				len = (int) (length - fs >= 1024 * maxChunkSize ? 1024
						* maxChunkSize : length - fs);
				// HTTP ranges are inclusive, so the example asks for bytes=204800-249999.
				ranges = "bytes=" + fs + "-" + (fs + len - 1);
			} catch (Exception e) {
				e.printStackTrace();
				leftLabel = "\u0412\u044b\u0431\u043e\u0440";
				showMessage("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f \u043a \u0441\u0435\u0440\u0432\u0435\u0440\u0443, \u043f\u0440\u043e\u0446\u0435\u0441\u0441 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u043e\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u0442\u0441\u044f.");
				close(conn);
				break;
			}
			try {
				int nread = 0;
				int count = 0;

				// Network reads go through a fixed 5120-byte buffer; each chunk is first gathered
				// in memory, then stored as one write.
				byte[] tmp = new byte[5120];

				// fetch the next chunk with an HTTP range request
				stream = StringUtil.openStream(next.url, "GET", ranges);
				ByteArrayOutputStream o = new ByteArrayOutputStream();
				while ((nread = stream.read(tmp)) != -1) {

					o.write(tmp, 0, nread);
					count += nread;
					pos += nread;
					size += nread;
					if (length != 0) {
						percent = (int) (pos * 100 / length);
					}
					// Average speed in bytes per second over this session only: 300000 bytes in
					// 60000 ms gives 5000. A result of 0 becomes 4000, which keeps setText's
					// division by speed from being by zero.
					long br = size * 1000 / (System.currentTimeMillis() - startTime);
					if (br == 0) {
						br = 4000;
					}
					setText(length, pos, br);
					// Stops reading once the chunk's byte count is reached, even if the server
					// keeps sending.
					if (count >= len) {
						break;
					}
				}
				// Advances the resume offset only after the whole chunk has been read.
				fs = pos;
				close(stream);
				close(conn);

				try {
					// The chunk is written to the cache record before listeners hear the new
					// position, so a reported position has already been stored.
					storage.storeData(o.toByteArray(), key + cache);
					for (int i = 0; i < listeners.size(); i++) {
						if (listeners.elementAt(i) != null)
							((DownloadListener) listeners.elementAt(i))
									.onProgress(3, next.fileName, (int) pos);
					}

				} catch (Exception e) {
					e.printStackTrace();
					for (int i = 0; i < listeners.size(); i++) {
						if (listeners.elementAt(i) != null)
							((DownloadListener) listeners.elementAt(i))
									.onFinished(next.fileName);
					}
					leftLabel = "\u0412\u044b\u0431\u043e\u0440";
					showMessage(e.getMessage());
					break;
				} finally {
					if (o != null) {
						close(o);
					}
					System.gc();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				for (int i = 0; i < listeners.size(); i++) {
					if (listeners.elementAt(i) != null)
						((DownloadListener) listeners.elementAt(i))
								.onFinished(next.fileName);
				}
				leftLabel = "\u0412\u044b\u0431\u043e\u0440";
				showMessage("\u0418\u0441\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435, \u043f\u0440\u043e\u0446\u0435\u0441\u0441 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u043e\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u0442\u0441\u044f");
				break;
			} catch (Throwable ex) {
				ex.printStackTrace();
				for (int i = 0; i < listeners.size(); i++) {
					if (listeners.elementAt(i) != null)
						((DownloadListener) listeners.elementAt(i))
								.onFinished(next.fileName);
				}
				leftLabel = "\u0412\u044b\u0431\u043e\u0440";
				showMessage("\u041d\u0435\u0442 \u043f\u0430\u043c\u044f\u0442\u0438, \u043f\u0440\u043e\u0446\u0435\u0441\u0441 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u043e\u0441\u0442\u0430\u043d\u0430\u0432\u043b\u0438\u0432\u0430\u0435\u0442\u0441\u044f");
				break;
			} finally {
				close(stream);
				close(conn);
			}
			try {
				// A short pause between range requests.
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Timer is stopped before the final labels are set, so the timer thread no longer repaints
		// during this final change.
		stopRepaintTimer();

		for (int i = 0; i < listeners.size(); i++) {
			if (listeners.elementAt(i) != null)
				((DownloadListener) listeners.elementAt(i))
						.onFinished(next.fileName);
		}
		appearance = LOADED;
		// fs >= length means the loop ended complete; any other exit (stop, network or storage
		// error) leaves the file partial and offers resume.
		if (fs >= length) {
			leftLabel = "\u041e\u0442\u043a\u0440\u044b\u0442\u044c";
			rightLabel = "\u041d\u0430\u0437\u0430\u0434";
			showMessage("\u0412\u0441\u0435 \u0444\u0430\u0439\u043b\u044b \u0431\u044b\u043b\u0438 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\u044b, \u0435\u0441\u043b\u0438 \u0432\u044b \u0445\u043e\u0442\u0438\u0442\u0435 \u0432\u043e\u0441\u043f\u0440. \u0444\u0430\u0439\u043b, \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u043a\u043d\u043e\u043f\u043a\u0443 [\u041e\u0442\u043a\u0440\u044b\u0442\u044c], \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u043a\u043d\u043e\u043f\u043a\u0443 [\u041d\u0430\u0437\u0430\u0434], \u0435\u0441\u043b\u0438 \u0432\u044b \u0445\u043e\u0442\u0438\u0442\u0435 \u0432\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f \u0432 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438.");
			ItemStore itemStore = ItemStore.getInstance();
			// Removes the finished item from the download queue that registerTask filled.
			itemStore.removeItem(current.fileName);
		} else {
			leftLabel = "\u041f\u0435\u0440\u0435\u0439\u0442\u0438 \u043a \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0435";
			rightLabel = "\u041d\u0430\u0437\u0430\u0434";
			showMessage("\u0424\u0430\u0439\u043b \u043d\u0435 \u0431\u044b\u043b \u043f\u043e\u043b\u043d\u043e\u0441\u0442\u044c\u044e \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d, \u043f\u0440\u043e\u0446\u0435\u0441\u0441 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438 \u043f\u0440\u0435\u0440\u044b\u0432\u0430\u0435\u0442\u0441\u044f.");
		}
		Flags.downloading = false;
		repaint();
	}

	/**
	 * Closes quietly: a null argument is ignored and any exception is only logged.
	 */
	private static void close(HttpConnection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void close(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static void close(ByteArrayOutputStream stream) {
		if (stream != null) {
			try {
				stream.close();
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills the size, speed and time texts that paint shows. Elapsed 125000 ms has 2 minutes, so
	 * it is shown as 2 minutes 5 seconds. Speed 2345 bytes per second splits into kilobytes 2,
	 * rest 345 and tenths 3, shown as "2.3K" plus the unit suffix.
	 */
	private void setText(long maxlen, long pos, long speed) {
		String elapsedText;
		String remainingText;

		long elapsed = System.currentTimeMillis() - startTime;
		long remaining;

		// speed must be non-zero; download's fallback to 4000 guarantees that.
		remaining = (maxlen - pos) * 1000 / speed;
		if (elapsed / 1000 / 60 > 0) {
			elapsedText = elapsed / 1000 / 60 + "\u041c\u0438\u043d\u0443\u0442"
					+ (elapsed / 1000 - elapsed / 1000 / 60 * 60) + "\u0421\u0435\u043a\u0443\u043d\u0434";

		} else {
			elapsedText = elapsed / 1000 + "\u0421\u0435\u043a\u0443\u043d\u0434";
		}
		// the remaining time is computed but not displayed
		if (remaining / 1000 / 60 > 0) {
			remainingText = remaining / 1000 / 60 + "\u041c\u0438\u043d\u0443\u0442"
					+ (remaining / 1000 - remaining / 1000 / 60 * 60) + "\u0421\u0435\u043a\u0443\u043d\u0434";
		} else {
			remainingText = remaining / 1000 + "\u0421\u0435\u043a\u0443\u043d\u0434";
		}
		long kilobytes = speed / 1000;
		long rest = speed - kilobytes * 1000;
		long tenths = rest / 100;
		sizeText = "\u0417\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u043e/\u0432\u0441\u0435\u0433\u043e:"
				+ StringUtil.formatSize(pos) + "/"
				+ StringUtil.formatSize(maxlen);
		speedText = "\u0421\u0440\u0435\u0434\u043d\u044f\u044f \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u044c \u0441\u043a\u0430\u0447\u0438\u0432\u0430\u043d\u0438\u044f:"
				+ kilobytes + "." + tenths + "K/\u79d2";
		timeText = "\u0412\u0440\u0435\u043c\u044f \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438:" + elapsedText;
	}

	/**
	 * Headless, static counterpart of download() for a queued item, serialized on the class lock,
	 * not on an instance. It returns silently for a null item, missing storage or unknown size. It
	 * uses the same cache naming, chunk sizes and range headers, notifies listeners of progress,
	 * and on completion saves metadata, adds the file to the recently loaded list and sends the
	 * logging request.
	 */
	public static synchronized void downloadItem(DownloadItem item) throws Exception {
		if (item == null) {
			return;
		}
		ItemRequest request = new ItemRequest();
		request.url = item.url;
		request.fileName = item.path;
		request.title = item.title;
		request.size = item.size;
		request.author = item.author;
		MediaInfoStore storage = StringUtil.getStorage();
		if (storage == null) {
			return;
		}
		String key = storage.getKey();
		String url = request.url;
		String path = key + request.fileName;
		if (request.size == null) {
			return;
		}
		int maxChunkSize = AppConfig.downloadChunkSize;
		String cache = request.fileName.substring(0, request.fileName.indexOf('.'))
				+ ".tmp";
		long length = Integer.parseInt(request.size);
		long fs = storage.getRecordSize(key + cache);
		HttpConnection conn = null;
		InputStream stream = null;
		exitdown = true;
		// Runs only while no foreground download is active; if one starts, the current read stops,
		// that partial chunk is still stored, and the loop ends without the completion steps.
		while (!Flags.downloading) {
			long pos = fs;
			if (fs < length) {
				int len;
				String ranges;
				try {
					len = (int) (length - fs >= 1024 * maxChunkSize ? 1024
							* maxChunkSize : length - fs);
					ranges = "bytes=" + fs + "-" + (fs + len - 1);
				} catch (Exception e) {
					e.printStackTrace();
					close(conn);
					break;
				}
				try {
					int nread = 0;
					int count = 0;
					// Here the read buffer is sized to the whole chunk instead of a fixed 5120
					// bytes.
					byte[] tmp = new byte[len];
					stream = StringUtil.openStream(url, "GET", ranges);
					ByteArrayOutputStream o = new ByteArrayOutputStream();
					while ((nread = stream.read(tmp)) != -1 && !Flags.downloading) {
						o.write(tmp, 0, nread);
						count += nread;
						pos += nread;
						for (int i = 0; i < listeners.size(); i++) {
							if (listeners.elementAt(i) != null)
								((DownloadListener) listeners.elementAt(i))
										.onProgress(3, request.fileName, (int) pos);
						}
						if (count >= len) {
							break;
						}
					}
					fs = pos;
					close(stream);
					close(conn);
					if (exitdown) {
						try {
							storage.storeData(o.toByteArray(), key + cache);
						} catch (Exception e) {
							e.printStackTrace();
							break;
						} catch (Throwable e) {
							e.printStackTrace();
							break;
						} finally {
							if (o != null) {
								close(o);
							}
							System.gc();
						}
					}
					// Skips the break below so the next chunk is fetched; any exception falls
					// through to that break and ends the download.
					continue;
				} catch (Exception ex) {
					ex.printStackTrace();
				} catch (Throwable ex) {
					ex.printStackTrace();
				} finally {
					close(stream);
					close(conn);
				}
				break;
			}
			// Reached once fs >= length; same completion steps as download(), though a full record
			// store is only logged here.
			storage.selectKey(request.fileName);
			if (storage instanceof ItemDatabase) {
				ItemRecord ir = new ItemRecord();
				ir.author = request.author;
				ir.path = key + request.fileName;
				try {
					MediaTags info = StringUtil.readInfo(key
							+ request.fileName);
					if (info.title == null
							|| info.title.trim().length() == 0)
						ir.title = request.title;
					else
						ir.title = info.title;
					if (info.artist != null && info.artist.length() != 0)
						ir.artist = info.artist;
					if (info.album != null && info.album.length() != 0)
						ir.album = info.album;
					if (info.attachId != null
							&& info.attachId.length() != 0)
						ir.attachId = info.attachId;
					if (info.description != null
							&& info.description.length() != 0)
						ir.description = info.description;
					if (info.tag != null && info.tag.length() != 0)
						ir.tag = info.tag;
					if (info.genre != null && info.genre.length() != 0)
						ir.genre = info.genre;
				} catch (Exception e) {
					e.printStackTrace();
				}
				storage.saveMediaInfo(ir);
			}
			storage.touch(path);
			PlaylistStore ps = PlaylistStore.getInstance();
			try {
				ps.addRecentlyLoaded(request.title, key + request.fileName,
						request.author);
			} catch (RecordStoreFullException e) {
				e.printStackTrace();
			}
			// The queued item keeps the attach id in description and the group code in category,
			// as registerTask stores them, so those fields fill the same query parameters.
			String logUrl = "http://203.0.113.29/rdp/v5.0/OperateRecord.aspx?contentid="
					+ item.author + "&attachid=" + item.description
					+ "&groupcode=" + item.category + "&size="
					+ request.size + "&flat=" + 1;
			try {
				close(StringUtil.openStream(logUrl, "GET", null));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	/**
	 * Resets progress and labels and copies next into current. It must be called after next is set
	 * and before the first paint, since paint reads textLines. stopRequested is cleared last, so a
	 * stop made before prepare() runs is discarded. With no storage it returns before copying the
	 * request into current or building textLines.
	 */
	public void prepare() {
		percent = 0;
		appearance = LOADING;
		leftLabel = "\u0421\u0442\u043e\u043f";
		rightLabel = "";
		if (current == null)
			return;
		MediaInfoStore storage = StringUtil.getStorage();
		title = next.title;
		if (storage == null)
			return;
		current.fileName = next.fileName;
		current.path = storage.getKey() + next.fileName;
		current.title = next.title;
		current.size = next.size;
		current.url = next.url;
		current.description = next.description;
		String str = storage.getKey() + next.fileName;
		// The path shown drops its first 8 characters, then wraps to the screen width minus 30.
		textLines = StringUtil.wrapText("\u041f\u0443\u0442\u044c:" + str.substring(8),
				GameScreen.screenWidth - 30, BaseScreen.font);
		stopRequested = false;
		repaint();

	}

	/**
	 * Only sets the flag; download notices it before its next chunk, so a chunk in progress still
	 * finishes and is stored.
	 */
	public void stop() {
		stopRequested = true;
		leftLabel = "\u041f\u0435\u0440\u0435\u0439\u0442\u0438 \u043a \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0435";
		rightLabel = "\u041d\u0430\u0437\u0430\u0434";
	}

	/**
	 * Adds next to the persistent download queue unless an item with the same path is already
	 * there. The new item's path is the last segment of the URL, while the check compares against
	 * next.fileName, so a duplicate is found only when those two are equal. The order value is one
	 * more than the current item count.
	 */
	private void registerTask() {
		ItemStore itemStore = ItemStore.getInstance();
		Hashtable record = itemStore.loadAll();
		Enumeration enu = record.elements();
		boolean exist = false;
		while (enu.hasMoreElements()) {
			DownloadItem temp = (DownloadItem) enu.nextElement();
			if (temp.path.equals(next.fileName)) {
				exist = true;
				break;
			}
		}
		if (exist)
			return;
		DownloadItem item = new DownloadItem();
		item.title = next.title;
		item.path = next.url.substring(next.url.lastIndexOf('/') + 1);
		item.url = next.url;
		item.size = next.size;
		item.order = "" + (record.size() + 1);
		item.description = next.attachId;
		item.author = next.author;
		item.category = next.groupCode;
		record.put("" + (record.size() + 1), item);
		itemStore.save(item);
		
		itemStore.loadAll();
	}

	/**
	 * Duplicates are rejected using Vector.contains, which compares with equals.
	 */
	public static void addListener(DownloadListener listener) {
		if (!listeners.contains(listener)) {
			listeners.addElement(listener);
		}
	}

	/**
	 * Ignores the byte value and shows the resume and back labels.
	 */
	public void handleByte(byte singlebyte) {
		leftLabel = "\u041f\u0435\u0440\u0435\u0439\u0442\u0438 \u043a \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0435";
		rightLabel = "\u041d\u0430\u0437\u0430\u0434";
	}

	/**
	 * Cancels any earlier timer first so only one repaint loop runs; the new one repaints at once
	 * and then every 200 ms from the timer thread until stopRepaintTimer.
	 */
	public void startRepaintTimer() {
		if (repaintTimer != null) {
			repaintTimer.cancel();
			repaintTimer = null;
		}
		repaintTimer = new Timer();
		repaintTimer.schedule(new TimerTask() {
			public final void run() {
				DownloadScreen.this.repaint();
				serviceRepaints();
			}
		}, 0, 200);
	}

	public void stopRepaintTimer() {
		if (repaintTimer != null) {
			repaintTimer.cancel();
			repaintTimer = null;
		}
	}

	/**
	 * Runs download on a new thread so network and storage calls don't block the UI thread.
	 * Exceptions are only logged, so a download that throws keeps whatever appearance it had at
	 * that point.
	 */
	public void startDownloadThread() {
		new Thread() {
			public void run() {
				appearance = LOADING;
				try {
					download();
					appearance = LOADED;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
