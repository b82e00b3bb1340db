/*
 * Decodes all the content to 16-bit signed little-endian PCM in realize and feeds it to a Java
 * Sound line from a worker thread, paced by the clock so that media time moves on even without a
 * line. The count of PCM bytes played is the shared position: run advances it, setMediaTime moves
 * it and getMediaTime turns it into microseconds.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Stand-in for the phone's audio player: decodes the content with Java Sound (MP3 through
 * mp3spi) and plays it in real time, with the MMAPI states, media time, duration, loop count,
 * the player events and a VolumeControl. Where no sound line can be opened it keeps time
 * without sound.
 */
class SoundPlayer implements Player, VolumeControl, Runnable {
	private final String type;
	private byte[] content;
	private byte[] pcm;
	private AudioFormat format;
	private SourceDataLine line;
	private int state = UNREALIZED;
	private int played = 0; // bytes of pcm played
	private long duration = TIME_UNKNOWN;
	private int loops = 1;
	private int level = 100;
	private boolean muted = false;
	private Thread thread;
	private final Vector listeners = new Vector();

	SoundPlayer(InputStream stream, String type) throws java.io.IOException {
		this.type = type;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = stream.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		content = out.toByteArray();
	}

	public synchronized void realize() throws MediaException {
		checkOpen();
		if (state != UNREALIZED)
			return;
		try {
			AudioInputStream coded = AudioSystem.getAudioInputStream(new ByteArrayInputStream(content));
			AudioFormat source = coded.getFormat();
			format = new AudioFormat(source.getSampleRate(), 16, source.getChannels(), true, false);
			AudioInputStream decoded = AudioSystem.getAudioInputStream(format, coded);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = decoded.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			pcm = out.toByteArray();
		} catch (Exception e) {
			throw new MediaException("cannot decode " + type + ": " + e);
		}
		content = null;
		duration = micros(pcm.length);
		state = REALIZED;
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (state != REALIZED)
			return;
		try {
			line = AudioSystem.getSourceDataLine(format);
			line.open(format);
		} catch (Exception e) {
			line = null;
		}
		state = PREFETCHED;
	}

	public void start() throws MediaException {
		synchronized (this) {
			prefetch();
			if (state == STARTED)
				return;
			state = STARTED;
			if (line != null)
				line.start();
			thread = new Thread(this);
			thread.start();
		}
		notifyListeners(PlayerListener.STARTED, new Long(getMediaTime()));
	}

	public void stop() throws MediaException {
		synchronized (this) {
			checkOpen();
			if (state != STARTED)
				return;
			state = PREFETCHED;
			thread = null;
			if (line != null) {
				line.stop();
				line.flush();
			}
		}
		notifyListeners(PlayerListener.STOPPED, new Long(getMediaTime()));
	}

	public void deallocate() {
		try {
			stop();
		} catch (MediaException e) {
			return;
		}
		synchronized (this) {
			if (state == PREFETCHED) {
				if (line != null)
					line.close();
				line = null;
				state = REALIZED;
			}
		}
	}

	public void close() {
		if (state == CLOSED)
			return;
		deallocate();
		state = CLOSED;
		notifyListeners(PlayerListener.CLOSED, null);
	}

	public void run() {
		long startClock = System.currentTimeMillis();
		int startOffset = played;
		int step = (int) (format.getSampleRate() / 10) * format.getFrameSize();
		while (true) {
			int offset;
			synchronized (this) {
				if (thread != Thread.currentThread())
					return;
				offset = played;
			}
			if (offset >= pcm.length) {
				boolean again = loops != 1;
				notifyListeners(PlayerListener.END_OF_MEDIA, new Long(getMediaTime()));
				synchronized (this) {
					if (thread != Thread.currentThread())
						return;
					played = 0;
					startClock = System.currentTimeMillis();
					startOffset = 0;
					if (again) {
						if (loops > 1)
							loops--;
						continue;
					}
					state = PREFETCHED;
					thread = null;
				}
				return;
			}
			int length = Math.min(step, pcm.length - offset);
			if (line != null)
				line.write(scaled(offset, length), 0, length);
			synchronized (this) {
				played = offset + length;
			}
			long wait = startClock + micros(offset + length - startOffset) / 1000 - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	// 16-bit little-endian samples at the volume level
	private byte[] scaled(int offset, int length) {
		byte[] out = new byte[length];
		int gain = muted ? 0 : level;
		for (int i = 0; i + 1 < length; i += 2) {
			int sample = (short) ((pcm[offset + i] & 0xff) | (pcm[offset + i + 1] << 8)) * gain / 100;
			out[i] = (byte) sample;
			out[i + 1] = (byte) (sample >> 8);
		}
		return out;
	}

	private long micros(int bytes) {
		return (long) (bytes / format.getFrameSize()) * 1000000L / (long) format.getSampleRate();
	}

	private void checkOpen() {
		if (state == CLOSED)
			throw new IllegalStateException("closed");
	}

	private void notifyListeners(String event, Object data) {
		for (int i = 0; i < listeners.size(); i++) {
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
		}
	}

	/**
	 * Unlike MMAPI, where setMediaTime on an unrealized player throws IllegalStateException, this
	 * stub realizes the player first.
	 */
	public synchronized long setMediaTime(long time) throws MediaException {
		checkOpen();
		realize();
		played = (int) (Math.max(0, Math.min(time, duration)) * (long) format.getSampleRate() / 1000000L) * format.getFrameSize();
		return getMediaTime();
	}

	public synchronized long getMediaTime() {
		return format == null ? 0 : micros(played);
	}

	public synchronized int getState() {
		return state;
	}

	public synchronized long getDuration() {
		return duration;
	}

	public String getContentType() {
		return type;
	}

	/**
	 * Unlike MMAPI, which rejects a count of 0 with IllegalArgumentException and refuses a started
	 * player, this stub takes any value at any time.
	 */
	public void setLoopCount(int count) {
		loops = count;
	}

	public void addPlayerListener(PlayerListener listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String name) {
		return name.endsWith("VolumeControl") ? this : null;
	}

	public void setMute(boolean mute) {
		muted = mute;
		notifyListeners(PlayerListener.VOLUME_CHANGED, this);
	}

	public boolean isMuted() {
		return muted;
	}

	public int setLevel(int value) {
		level = Math.max(0, Math.min(100, value));
		notifyListeners(PlayerListener.VOLUME_CHANGED, this);
		return level;
	}

	public int getLevel() {
		return level;
	}
}
