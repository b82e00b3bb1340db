/*
 * Keeps the download queue as DownloadItem records in the RMS store "DownloadList1", matched by
 * path and ordered by each item's order string. Each method opens the store, does its work and
 * closes it through StringUtil.close. loadAll sorts the items by order and numbers them 1..n, and
 * removeItem deletes by path, then saves every remaining item with its new number as order.
 * Progress comes from the MediaInfoStore when the queue is loaded.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The download queue: DownloadItem records in RMS store "DownloadList1", one per file name (path).
 */
public class ItemStore {

	private static ItemStore instance = null;

	public static ItemStore getInstance() {
		if (instance == null)
			instance = new ItemStore();
		return instance;
	}

	/** All items under keys "1".."n" by ascending order, each with its download progress. */
	public synchronized Hashtable loadAll() {
		Vector items = new Vector();
		Vector orders = new Vector();
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("DownloadList1", true);
			RecordEnumeration en = rs.enumerateRecords(null, null, false);
			while (en.hasNextElement()) {
				DownloadItem item;
				try {
					item = new DownloadItem(en.nextRecord());
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				// An order that does not parse sorts last.
				int order = Integer.MAX_VALUE;
				try {
					order = Integer.parseInt(item.order.trim());
				} catch (Exception e) {
				}
				// Insertion sort: pos only moves back past larger orders, so equal orders keep
				// enumeration order; orders [1, 3] plus a new 2 give [1, 2, 3]. Both vectors take
				// the same pos and stay parallel.
				int pos = orders.size();
				while (pos > 0 && ((Integer) orders.elementAt(pos - 1)).intValue() > order)
					pos--;
				orders.insertElementAt(new Integer(order), pos);
				items.insertElementAt(item, pos);
			}
			en.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			StringUtil.close(rs);
		}
		MediaInfoStore storage = StringUtil.getStorage();
		Hashtable result = new Hashtable();
		for (int i = 0; i < items.size(); i++) {
			DownloadItem item = (DownloadItem) items.elementAt(i);
			item.progress = progressOf(item, storage);
			// Keys are positions in the sorted list, not the stored order values.
			result.put(String.valueOf(i + 1), item);
		}
		return result;
	}

	private static String progressOf(DownloadItem item, MediaInfoStore storage) {
		if (storage == null || item.path == null || item.path.length() == 0)
			return "0%";
		try {
			if (storage.isStored(item.path))
				return "100%";
			// The partial file is the path before its first dot plus ".tmp", so "song.mp3" is
			// measured as "song.tmp"; 1500 of 3000 bytes gives "50%", and values above 100 are
			// capped.
			int dot = item.path.indexOf('.');
			String tmp = (dot < 0 ? item.path : item.path.substring(0, dot)) + ".tmp";
			long done = storage.getRecordSize(tmp);
			long size = Long.parseLong(item.size.trim());
			if (done <= 0 || size <= 0)
				return "0%";
			long percent = done * 100 / size;
			return (percent > 100 ? 100 : percent) + "%";
		} catch (Exception e) {
			return "0%";
		}
	}

	/** Updates the record with the item's path, or adds it. */
	public synchronized void save(DownloadItem item) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("DownloadList1", true);
			byte[] data = item.toBytes();
			int id = findId(rs, item.path);
			if (id > 0)
				rs.setRecord(id, data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			StringUtil.close(rs);
		}
	}

	public void delete(DownloadItem item) {
		removeItem(item.path);
	}

	/** Deletes the record of the file name path (a finished or removed download); the others keep orders 1..n. */
	public synchronized void removeItem(String path) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("DownloadList1", true);
			int id;
			// Loops so that every record with this path is deleted, duplicates included.
			while ((id = findId(rs, path)) > 0)
				rs.deleteRecord(id);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			StringUtil.close(rs);
		}
		// Orders 1, 2, 3 with 2 removed load as keys "1" and "2" and are saved back with orders 1
		// and 2.
		Hashtable items = loadAll();
		for (int i = 1; i <= items.size(); i++) {
			DownloadItem item = (DownloadItem) items.get("" + i);
			item.order = "" + i;
			save(item);
		}
	}

	public synchronized void deleteAll() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("DownloadList1", true);
			RecordEnumeration en = rs.enumerateRecords(null, null, false);
			Vector ids = new Vector();
			// Ids are collected first and deleted afterwards, so no record is removed while the
			// enumeration is still walking the store.
			while (en.hasNextElement())
				ids.addElement(new Integer(en.nextRecordId()));
			en.destroy();
			for (int i = 0; i < ids.size(); i++)
				rs.deleteRecord(((Integer) ids.elementAt(i)).intValue());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			StringUtil.close(rs);
		}
	}

	/**
	 * Records that fail to parse are skipped; -1 means no match, which the callers' id > 0 test
	 * relies on.
	 */
	private static int findId(RecordStore rs, String path) throws Exception {
		RecordEnumeration en = rs.enumerateRecords(null, null, false);
		try {
			while (en.hasNextElement()) {
				int id = en.nextRecordId();
				try {
					if (new DownloadItem(rs.getRecord(id)).path.equals(path))
						return id;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} finally {
			en.destroy();
		}
		return -1;
	}
}
