import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts MPlayer in the headless emulator in this JVM (system class loader, so the test sees
 * the MIDlet's classes), with a phone file system in a fresh folder and the content-server
 * stand-in on 127.0.0.1.
 */
public class Phone {
	public static ContentServer server;
	public static File root;

	public static void start() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		root = new File(home, ".microemulator/filesystem/root1");
		root.mkdirs();
		// This must be set before the emulator starts, so that its file system root falls inside
		// the fresh temporary folder.
		System.setProperty("user.home", home.getPath());
		// Port 0 takes any free port, and the JAD passes that port on as MPlayer-Server.
		server = ContentServer.start(0);
		File jad = new File(home, "mplayer.jad");
		OutputStream out = new FileOutputStream(jad);
		out.write(("MIDlet-1: MPlayer, /about.png, AppController\nMIDlet-Name: MPlayer\nMIDlet-Vendor: MPlayer\nMIDlet-Version: 1.1\n"
				+ "MPlayer-Server: http://127.0.0.1:" + server.getPort() + "\n").getBytes("UTF-8"));
		out.close();
		Headless.main(new String[] { "--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem",
				"--resizableDevice", "240", "320", "AppController", "--propertiesjad", jad.getPath() });
		// start returns only once the first GameScreen shows.
		waitFor(GameScreen.class);
	}

	/** Copies a catalogue track into the phone's file system. */
	public static File putTrack(String name) throws Exception {
		File file = new File(root, name);
		// Files.copy throws if the file already exists, so each name can be put only once per run.
		Files.copy(new File("stubs/server/catalogue/" + name).toPath(), file.toPath());
		return file;
	}

	public static Displayable current() {
		return AppController.display == null ? null : AppController.display.getCurrent();
	}

	/** Waits up to 10 s until a screen of the given class shows. */
	public static Displayable waitFor(Class type) throws Exception {
		// 200 tries at 50 ms each give the 10 s limit. until uses the same limit.
		for (int i = 0; i < 200; i++) {
			if (type.isInstance(current()))
				return current();
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getName() + " shown, but " + current());
	}

	/** The texts of a list screen's items, one a line (a dialog's text). */
	public static String text(BaseScreen screen) {
		StringBuffer text = new StringBuffer();
		try {
			// The item count is not read: the loop stops at the first index that throws. A screen
			// with no items gives "".
			for (int i = 0;; i++) {
				String line = screen.getItem(i).text;
				text.append(i == 0 ? "" : "\n").append(line);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			return text.toString();
		}
	}

	public static void until(String what, Check check) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (check.ok())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out: " + what);
	}

	public interface Check {
		boolean ok() throws Exception;
	}
}
