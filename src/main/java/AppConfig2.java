/*
 * Keeps the app's user settings as public string fields and persists them in the "ConfigStore1"
 * record store as one UTF-8 record, with each value followed by the same delimiter token. The only
 * instance is created lazily by getInstance, and its constructor loads the stored record at once.
 * save writes the current fields over the record it finds, or adds one if none exists, and load
 * re-reads the record into the fields. Every method opens and closes the store itself, so no store
 * handle is kept between calls.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Persistent configuration stored in RMS.
 *
 * <p>All values are saved together as a single delimited record.</p>
 *
 * <p>Singleton accessed via {@link #getInstance()}.</p>
 */
public class AppConfig2 {


	public String username = "";

	/**
	 * Each default stays in effect when the store is empty or cannot be opened. A default also
	 * stays when a short record fails before its field is reached.
	 */
	public String mode       = "1";
	public String quality    = "4";
	public String scanDepth  = "1";
	public String volume     = "50";
	public String repeatMode = "1";
	public String playlistType = "0";
	public String searchQuery = "";
	public String backlightMode = "1";

	/**
	 * Set once by getInstance and never reset, so every caller shares one set of fields.
	 */
	private static AppConfig2 instance;


	/**
	 * Does the same work as load, so settings are filled in as soon as the singleton is built.
	 */
	private AppConfig2() {
		RecordStore itemStore=null;
		try {
			itemStore = RecordStore.openRecordStore("ConfigStore1", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If opening failed, the defaults are left in place and no exception reaches the caller.
		if(itemStore==null) return;
		try {
			if (itemStore.getNumRecords() > 0) {
				RecordEnumeration enm = itemStore.enumerateRecords(null, null, false);
				int id = 0;
				// Keeps the id returned last. With no comparator, RMS gives no defined order, so
				// if several records exist, which one is read depends on the platform.
				while (enm.hasNextElement()) {
					id = enm.nextRecordId();
				}
				byte[] data = itemStore.getRecord(id);
				String line = new String(data, "UTF-8");
				// Passes the same token that serialize appends, and values are taken by position 0
				// to 8, so this order must match serialize. On a record with fewer parts, the
				// index error is caught after the earlier fields have already been overwritten.
				String[] data2 = StringUtil.split(line, "[@#$]");
				username = data2[0];
				mode=data2[1];
				quality=data2[2];
				scanDepth=data2[3];
				volume=data2[4];
				repeatMode=data2[5];
				playlistType=data2[6];
				searchQuery=data2[7];
				backlightMode=data2[8];
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (itemStore != null) {
				try {
					itemStore.closeRecordStore();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}



	}

	/** Returns the singleton instance, creating it lazily. */
	public static AppConfig2 getInstance() {
		if (instance == null) instance = new AppConfig2();
		return instance;
	}

	/**
	 * Appends the token after every field, including the last. For example, the defaults give
	 * "[@#$]1[@#$]4[@#$]1[@#$]50[@#$]1[@#$]0[@#$][@#$]1[@#$]". Returns null if encoding throws.
	 */
	private byte[] serialize() {
		byte[] bytes = null;
		StringBuffer sb = new StringBuffer();
		try {
			sb.append(username).append("[@#$]");
			sb.append(mode).append("[@#$]");
			sb.append(quality).append("[@#$]");
			sb.append(scanDepth).append("[@#$]");
			sb.append(volume).append("[@#$]");
			sb.append(repeatMode).append("[@#$]");
			sb.append(playlistType).append("[@#$]");
			sb.append(searchQuery).append("[@#$]");
			sb.append(backlightMode).append("[@#$]");
			bytes = sb.toString().getBytes("UTF-8");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bytes;
	}

	public void save() {
		RecordStore itemStore=null;
		try {
			itemStore = RecordStore.openRecordStore("ConfigStore1", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(itemStore==null) return;
		try
		{
			// Find existing record (if any)
			RecordEnumeration enm = itemStore.enumerateRecords(null, null, false);
			// RMS record ids start at 1, so -1 means no record was found and a new one is added.
			int existingId = -1;
			while (enm.hasNextElement()) {
				existingId = enm.nextRecordId();
			}
			byte[] data = serialize();
			if (existingId == -1)
			{
				itemStore.addRecord(data, 0, data.length);
			}
			else
			{
				// Overwrites the record with the id returned last, the same choice the loader
				// makes, so one record is updated rather than new ones piling up.
				itemStore.setRecord(existingId, data, 0, data.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (itemStore != null) {
				try {
					itemStore.closeRecordStore();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	/** Loads configuration from RMS. */
	public void load() {
		// Any unsaved changes to the fields are replaced by the stored values when a record
		// exists.
		RecordStore itemStore=null;
		try {
			itemStore = RecordStore.openRecordStore("ConfigStore1", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(itemStore==null) return;
		try {
			if (itemStore.getNumRecords() > 0) {
				RecordEnumeration enm = itemStore.enumerateRecords(null, null, false);
				int id = 0;
				while (enm.hasNextElement()) {
					id = enm.nextRecordId();
				}
				byte[] data = itemStore.getRecord(id);
				String line = new String(data, "UTF-8");
				String[] data2 = StringUtil.split(line, "[@#$]");
				username = data2[0];
				mode=data2[1];
				quality=data2[2];
				scanDepth=data2[3];
				volume=data2[4];
				repeatMode=data2[5];
				playlistType=data2[6];
				searchQuery=data2[7];
				backlightMode=data2[8];
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (itemStore != null) {
				try {
					itemStore.closeRecordStore();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}
