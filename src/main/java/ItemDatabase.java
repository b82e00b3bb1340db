import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The MediaInfoStore of this program: files through FileConnection under one storage root
 * (the first root of the phone), media records (ItemRecord) in RMS store "MediaInfo1".
 * File paths may be full "file:///" URLs or names relative to getKey().
 */
public class ItemDatabase extends MediaInfoStore {

	/**
	 * Created on first use.
	 */
	private static ItemDatabase instance = null;

	/**
	 * Set from another thread; the scan checks it between files and folders.
	 */
	public static boolean stopRequested;

	private String rootKey = null;

	public static ItemDatabase getInstance() {
		if (instance == null)
			instance = new ItemDatabase();
		return instance;
	}

	public static void startScan() {
		stopRequested = false;
	}

	/** The storage root URL with a trailing slash, e.g. "file:///root1/"; null without one. */
	public String getKey() {
		// Looked up once. A failure leaves it null, and the next call tries again.
		if (rootKey == null) {
			try {
				Enumeration roots = FileSystemRegistry.listRoots();
				if (roots != null && roots.hasMoreElements())
					rootKey = rootUrl((String) roots.nextElement());
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return rootKey;
	}

	private static String rootUrl(String root) {
		if (root.startsWith("/"))
			root = root.substring(1);
		if (!root.endsWith("/"))
			root = root + "/";
		return "file:///" + root;
	}

	private String resolve(String path) throws IOException {
		if (path.startsWith("file:"))
			return path;
		String key = getKey();
		if (key == null)
			throw new IOException("no file system");
		return key + (path.startsWith("/") ? path.substring(1) : path);
	}

	private static String nameOf(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	private static String titleOf(String fileName) {
		int dot = fileName.lastIndexOf('.');
		// dot > 0, so a name like ".mp3" is kept whole.
		return dot > 0 ? fileName.substring(0, dot) : fileName;
	}

	/** Appends data to the file, creating it if missing. */
	public void storeData(byte[] data, String path) throws Exception {
		FileConnection fc = null;
		OutputStream os = null;
		try {
			fc = (FileConnection) Connector.open(resolve(path), Connector.READ_WRITE);
			if (!fc.exists())
				fc.create();
			// Opening at the current size appends, so successive chunks build up one file.
			os = fc.openOutputStream(fc.fileSize());
			os.write(data);
			os.flush();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			StringUtil.close(fc);
		}
	}

	/** File size, 0 if missing. */
	public long getRecordSize(String path) throws Exception {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(resolve(path), Connector.READ);
			return fc.exists() ? fc.fileSize() : 0;
		} finally {
			StringUtil.close(fc);
		}
	}

	public boolean isStored(String path) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(resolve(path), Connector.READ);
			return fc.exists();
		} catch (Exception e) {
			// Any failure, including a missing root, counts as not stored.
			return false;
		} finally {
			StringUtil.close(fc);
		}
	}

	public void deleteKey(String path) throws Exception {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(resolve(path), Connector.READ_WRITE);
			if (fc.exists())
				fc.delete();
		} finally {
			StringUtil.close(fc);
		}
	}

	/** The download of "x.mp3" went to "x.tmp": gives it its name. */
	public void selectKey(String fileName) {
		FileConnection fc = null;
		try {
			String target = resolve(fileName);
			String dir = target.substring(0, target.lastIndexOf('/') + 1);
			String name = nameOf(target);
			int dot = name.indexOf('.');
			String tmp = dir + (dot < 0 ? name : name.substring(0, dot)) + ".tmp";
			// A target that is itself the .tmp name is left alone rather than renamed onto itself.
			if (tmp.equals(target))
				return;
			fc = (FileConnection) Connector.open(tmp, Connector.READ_WRITE);
			if (!fc.exists())
				return;
			// An existing target is removed first so the rename does not collide with it.
			deleteKey(target);
			fc.rename(name);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			StringUtil.close(fc);
		}
	}

	/** The root has at least bytes free (true when the phone cannot tell). */
	public boolean hasFreeSpace(long bytes) {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(resolve(""), Connector.READ);
			long free = fc.availableSize();
			// A negative size means the phone cannot tell and counts as enough. An error counts as
			// not enough.
			return free < 0 || free >= bytes;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			StringUtil.close(fc);
		}
	}

	/**
	 * Walks every root in a new thread, storing the tags of each .mp3 not yet in the store.
	 * Ends (finished or stopped) with listener.updateProgress(null, ...).
	 */
	public void scan(final ScanListener listener) {
		new Thread() {
			private int folders = 0, files = 0, music = 0;

			public void run() {
				try {
					// First drops records whose file is gone, then walks the roots.
					Vector all = queryItems(null, -1);
					for (int i = 0; i < all.size() && !stopRequested; i++) {
						ItemRecord r = (ItemRecord) all.elementAt(i);
						if (!isStored(r.path))
							try {
								deleteRecord(Integer.parseInt(r.recordId));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
					}
					Vector roots = new Vector();
					Enumeration e = FileSystemRegistry.listRoots();
					while (e.hasMoreElements())
						roots.addElement(e.nextElement());
					for (int i = 0; i < roots.size() && !stopRequested; i++)
						walk(rootUrl((String) roots.elementAt(i)));
				} catch (Throwable t) {
					t.printStackTrace();
				} finally {
					// Always reports the end with null, even after an error or a stop.
					listener.updateProgress(null, folders, files, music);
				}
			}

			// Recursion depth follows folder depth.
			private void walk(String dirUrl) {
				folders++;
				listener.updateProgress(dirUrl, folders, files, music);
				Vector names = new Vector();
				FileConnection fc = null;
				try {
					fc = (FileConnection) Connector.open(dirUrl, Connector.READ);
					Enumeration e = fc.list();
					while (e.hasMoreElements())
						names.addElement(e.nextElement());
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					StringUtil.close(fc);
				}
				for (int i = 0; i < names.size() && !stopRequested; i++) {
					String name = (String) names.elementAt(i);
					String url = dirUrl + name;
					// FileConnection.list marks directories with a trailing "/".
					if (name.endsWith("/")) {
						walk(url);
						continue;
					}
					files++;
					if (name.toLowerCase().endsWith(".mp3")) {
						music++;
						addMusic(url, name);
					}
					listener.updateProgress(url, folders, files, music);
				}
			}
		}.start();
	}

	private void addMusic(String url, String name) {
		try {
			// Files already recorded are skipped, so rescans add no duplicates.
			if (hasRecord(url))
				return;
			MediaTags t = null;
			try {
				// If the tag cannot be read, the record is still stored, titled from the file
				// name.
				t = StringUtil.readInfo(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
			ItemRecord r = new ItemRecord();
			r.path = url;
			r.fileName = name;
			r.title = titleOf(name);
			if (t != null) {
				if (t.title != null && t.title.length() > 0)
					r.title = t.title;
				if (t.artist != null)
					r.artist = t.artist;
				if (t.album != null)
					r.album = t.album;
				if (t.genre != null)
					r.genre = t.genre;
			}
			saveMediaInfo(r);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** ItemRecords sorted by title: all (value null or field -1) or those whose field equals value. */
	public Vector queryItems(String value, int field) {
		Vector result = new Vector();
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("MediaInfo1", true);
			// Enumeration order is unspecified, so results are placed by sorted insertion.
			RecordEnumeration en = rs.enumerateRecords(null, null, false);
			while (en.hasNextElement()) {
				int id = en.nextRecordId();
				ItemRecord r = new ItemRecord(rs.getRecord(id));
				r.recordId = String.valueOf(id);
				// An unknown field gives null from fieldOf, which never matches a non-null value.
				if (value == null || field == -1 || value.equals(fieldOf(r, field)))
					insertSorted(result, r, r.title);
			}
			en.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			StringUtil.close(rs);
		}
		return result;
	}

	/** Distinct non-empty values of field 8 (artist), 9 (album) or 11 (genre), sorted. */
	public Vector getCategoryNames(int field) {
		Vector names = new Vector();
		Vector all = queryItems(null, -1);
		for (int i = 0; i < all.size(); i++) {
			String v = fieldOf((ItemRecord) all.elementAt(i), field);
			if (v != null && v.length() > 0 && !names.contains(v))
				insertSorted(names, v, v);
		}
		return names;
	}

	private static String fieldOf(ItemRecord r, int field) {
		switch (field) {
		case 0: return r.title;
		case 1: return r.author;
		case 2: return r.description;
		case 3: return r.attachId;
		case 4: return r.path;
		case 5: return r.tag;
		case 6: return r.size;
		case 7: return r.url;
		case 8: return r.artist;
		case 9: return r.album;
		case 10: return r.fileName;
		case 11: return r.genre;
		default: return null;
		}
	}

	/**
	 * Upper-bound binary search, case-insensitive, with null sorting as "". Equal keys go after
	 * existing ones, so ties keep enumeration order.
	 */
	private static void insertSorted(Vector v, Object o, String key) {
		String k = key == null ? "" : key.toLowerCase();
		int lo = 0, hi = v.size();
		while (lo < hi) {
			int mid = (lo + hi) / 2;
			Object m = v.elementAt(mid);
			// ItemRecords compare by title and Strings by themselves, matching the keys callers
			// pass.
			String mk = m instanceof ItemRecord ? ((ItemRecord) m).title : (String) m;
			if ((mk == null ? "" : mk.toLowerCase()).compareTo(k) <= 0)
				lo = mid + 1;
			else
				hi = mid;
		}
		v.insertElementAt(o, lo);
	}

	/** Deletes the file and its media record. */
	public void deleteItem(String path) {
		// If resolve fails, the raw path is still used to look up the record.
		String url = path;
		try {
			url = resolve(path);
			deleteKey(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			int id = findRecordId(url);
			// RMS record ids start at 1, so 0 or less means no record.
			if (id > 0)
				deleteRecord(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The record of a file (stored or made from its name) with its lyrics and a new stream of
	 * the file from its start (closing it closes the connection); null if the file is gone.
	 */
	public ItemRecord findItem(String path) {
		String url;
		try {
			url = resolve(path);
		} catch (Exception e) {
			return null;
		}
		if (!isStored(url))
			return null;
		ItemRecord r = null;
		// the stored record, read in one pass (nested opens of one RecordStore do not nest on every phone)
		Vector stored = queryItems(url, 4);
		if (stored.size() > 0)
			r = (ItemRecord) stored.elementAt(0);
		if (r == null) {
			r = new ItemRecord();
			r.path = url;
			r.fileName = nameOf(url);
			r.title = titleOf(r.fileName);
		}
		FileConnection fc = null;
		InputStream in = null;
		try {
			// This stream is used only for the tag; readTag consumes it, so playback gets a fresh
			// one below.
			fc = (FileConnection) Connector.open(url, Connector.READ);
			in = fc.openInputStream();
			r.lyrics = StringUtil.readTrackInfo(in).lyrics;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			StringUtil.close(fc);
		}
		fc = null;
		try {
			fc = (FileConnection) Connector.open(url, Connector.READ);
			// The caller owns this stream. Closing it closes fc as well.
			r.stream = new StringUtil.ConnectionStream(fc.openInputStream(), fc);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure r.stream stays unset.
			StringUtil.close(fc);
		}
		return r;
	}
}
