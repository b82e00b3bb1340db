/*
 * Persists named playlists and their items in two MIDP record stores, one for playlist records and
 * one for item records; every method opens its store with creation enabled and closes it again
 * before returning. Records are decoded by splitting their trimmed UTF-8 text with StringUtil, and
 * lookups use a record filter that compares one or two of the split fields, so a record is
 * identified by field values rather than by a kept id. The find methods return the record id of
 * the first match or -1, and the save, get and delete methods call them first to skip duplicates
 * or to locate their target. The recent lists are held to ten entries: loading stops at ten for
 * those ids, and each add first drops the last loaded entry when the list is full and the path is
 * new. Library queries go through ItemDatabase and are copied into ConfigRecord objects without
 * touching either store.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class PlaylistStore {
	
	private static PlaylistStore instance = null;
	
	/**
	 * Creates the shared instance lazily on the first call; every later call returns that same
	 * object.
	 */
	public static PlaylistStore getInstance(){
		if (instance == null)
			instance = new PlaylistStore();
		return instance;
	}
	
	/**
	 * Each decoded playlist is keyed by its 1-based position in the unsorted enumeration, as a
	 * string: the first record read goes under "1" and the second under "2". An empty store gives
	 * an empty table, and an error part way through returns the entries read so far.
	 */
	public Hashtable loadPlaylists(){
		Hashtable playlists = new Hashtable();
		
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("PlayList1", true);
			RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
			
			int preset = 1;
			while (recordEnumeration.hasNextElement()) {
				Playlist playlist = new Playlist(recordEnumeration.nextRecord());
				if (playlist != null) {
					playlists.put(preset+"", playlist);
					preset ++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing in finally keeps the store's open count balanced even when reading failed.
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
				recordStore = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return playlists;
	}
	
	public void savePlaylist(Playlist playlist) {
		// Names must be unique: a playlist whose name is already stored is not saved, and its
		// recordId is left unchanged.
		if (findPlaylistId(playlist.name) > 0) {
			return;
		}
		
		RecordStore itemStore = null;
		try {
			itemStore = RecordStore.openRecordStore("PlayList1", true);

			// The id is read before addRecord so that the serialized record carries the id the
			// store is about to assign it; it must be set before toBytes or it would not be
			// written.
			playlist.recordId = String.valueOf(itemStore.getNextRecordID());
			byte[] b = playlist.toBytes();
			itemStore.addRecord(b, 0, b.length);
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			if (itemStore != null)
				try {
					itemStore.closeRecordStore();
					itemStore = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * Returns null when no record has this name, or when reading or decoding the record fails.
	 */
	public Playlist getPlaylist(String name) {
		int recordId = findPlaylistId(name);
		if (recordId <= 0) {
			return null;
		}
		
		Playlist p = null;
		
		RecordStore itemStore = null;
		try {
			itemStore = RecordStore.openRecordStore("PlayList1", true);
			byte[] data = itemStore.getRecord(recordId);
			p = new Playlist(data);
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			if (itemStore != null)
				try {
					itemStore.closeRecordStore();
					itemStore = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		
		return p;
	}
	
	public void deletePlaylist(Playlist playlist) {
		// Items are removed before the playlist record, matched by their field 1 against the
		// playlist's recordId; if the name is not found afterwards, the items are already gone.
		Vector items = loadPlaylistItems(playlist.recordId);
		for (int i=0; i<items.size(); i++) {
			ConfigRecord cr = (ConfigRecord)items.elementAt(i);
			deletePlaylistItem(cr);
		}
		
		int recordId = findPlaylistId(playlist.name);
		if (recordId <= 0) {
			return;
		}
		
		RecordStore itemStore = null;
		try {
			itemStore = RecordStore.openRecordStore("PlayList1", true);
			itemStore.deleteRecord(recordId);
			
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			if (itemStore != null)
				try {
					itemStore.closeRecordStore();
				} catch (Exception e) {
					e.printStackTrace();
				}
				itemStore = null;
		}
	}
	
	/**
	 * Returns the items whose field 1 equals playlistId, ordered by the integer in field 3 from
	 * highest to lowest; if an error occurs, whatever was collected so far is returned.
	 */
	public Vector loadPlaylistItems(final String playlistId){
		Vector items = new Vector();
		
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("PlylstItm1", true);
			
			long start = System.currentTimeMillis() ;
			RecordEnumeration recordEnumeration = recordStore.enumerateRecords(
					new RecordFilter() {
						private String value1 = playlistId;
						private String value2 = null;
						
						private int index1 = 1;
						private int index2 = 0;
						
						public boolean matches(byte[] data) {
							String dataString = null;
							try {
								dataString = new String(data, "UTF-8").trim();
								String[] fields = StringUtil.split(dataString, "[@#$]");
								// Field 1 must equal value1; because value2 is null here, the
								// second test never runs. Records with too few fields throw inside
								// the try and count as non-matching.
								if (!fields[index1].equals(value1)) {
									return false;					
								} else if (value2 == null) {
									return true;
								} else {
									if (!fields[index2].equals(value2))
										return false;
									else
										return true;
								}
							} catch (Exception e) {
								return false;
							}			
						};

					},
					new RecordComparator() {

						public int compare(byte[] arg0, byte[] arg1) {
							String str1 = null;
							String str2 = null;
							try {
								str1 = (new String(arg0, "UTF-8")).trim();
								str2 = (new String(arg1, "UTF-8")).trim();

								String fields1[] = StringUtil.split(str1, "[@#$]");
								String fields2[] = StringUtil.split(str2, "[@#$]");

								// Returning FOLLOWS when the first value is smaller puts larger
								// values first: given 5 and 8, the record holding 8 is listed
								// before the one holding 5. Fields that cannot be parsed compare
								// as equal.
								if (Integer.parseInt(fields1[3]) < Integer.parseInt(fields2[3]))
									return RecordComparator.FOLLOWS;
								else if (Integer.parseInt(fields1[3]) > Integer.parseInt(fields2[3]))
									 return RecordComparator.PRECEDES;
								return RecordComparator.EQUIVALENT;
								
							} catch (Exception e) {
								e.printStackTrace();
								return RecordComparator.EQUIVALENT;
							}
						}
							
					}, true);			

			// count tracks the added items so that the three recent lists, read through
			// getRecentInternet, getRecentPlayer and getRecentlyLoaded, stop at ten entries: the
			// break fires once count reaches 10.
			int count = 0;

			while (recordEnumeration.hasNextElement()) {
				ConfigRecord configRecord = new ConfigRecord(
						recordEnumeration.nextRecord());
				if (configRecord != null) {
					items.addElement(configRecord);

					count++;
					if ((count > 9)
							&& (playlistId.equals("Интернет - Последнее")
									|| playlistId
											.equals("Плеер - Последнее") 
									|| playlistId
									.equals("Последние загруженные"))) {
						break;
					}
				}
			}
			// The elapsed milliseconds for enumerating and decoding are printed to standard
			// output.
			long end = System.currentTimeMillis();
			System.out.println("playerlistaccessor-getplaylistitem's time");
			System.out.println((int) (end - start));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
				recordStore = null;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		return items;
	}

	public void savePlaylistItem(ConfigRecord item) throws RecordStoreFullException {
		// An item is a duplicate when both its path and its playlist match an existing record;
		// duplicates are skipped, so adding an entry again does not move it.
		if (findPlaylistItemId(item.path, item.playlist) > 0) {
			return;
		}
		
		RecordStore itemStore = null;
		try {
			itemStore = RecordStore.openRecordStore("PlylstItm1", true);
			
			//Добавляем номер по порядку в store
			int count = itemStore.getNextRecordID();
			// Using the next record id as the order value makes later additions sort higher, so
			// the descending comparator lists the newest first; for example, ids 3, 4 and 5 load
			// as 5, 4, 3.
			item.order = count + "";

			byte[] data = item.toBytes();
			itemStore.addRecord(data, 0, data.length);
		} catch (RecordStoreFullException e) {
			// Only a full store is passed on to the caller; any other failure is printed and the
			// item is not saved.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			if (itemStore != null)
				try {
					itemStore.closeRecordStore();
					itemStore = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	public void deletePlaylistItem(ConfigRecord item) {
		RecordStore itemStore = null;
		try {
			// If nothing matches, the lookup returns -1 and deleteRecord throws, which is caught
			// and printed, leaving the store unchanged.
			int recordId = findPlaylistItemId(item.path, item.playlist);
			
			itemStore = RecordStore.openRecordStore("PlylstItm1", true);
			itemStore.deleteRecord(recordId);
			
		} catch (Exception e) {
			e.printStackTrace();
			
		} finally {
			if (itemStore != null)
				try {
					itemStore.closeRecordStore();
				} catch (Exception e) {
					e.printStackTrace();
				}
				itemStore = null;
		}
	}
	
	/**
	 * Matches field 1 against name and returns the id of the first matching record, or -1 when
	 * none matches or the store cannot be read; with duplicate names, which record comes first
	 * depends on enumeration order.
	 */
	public int findPlaylistId(final String name){
		int recordId = -1;
		
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("PlayList1", true);
			RecordEnumeration recordEnumeration = recordStore.enumerateRecords(
					new RecordFilter() {
						private String value1 = name;
						private String value2 = null;
						
						private int index1 = 1;
						private int index2 = 0;
						
						public boolean matches(byte[] data) {
							String dataString = null;
							try {
								dataString = new String(data, "UTF-8").trim();
								String[] fields = StringUtil.split(dataString, "[@#$]");
								if (!fields[index1].equals(value1)) {
									return false;					
								} else if (value2 == null) {
									return true;
								} else {
									if (!fields[index2].equals(value2))
										return false;
									else
										return true;
								}
							} catch (Exception e) {
								return false;
							}			
						};

					},
					null, true);
			
			if (!recordEnumeration.hasNextElement()) {
				recordId = -1;
			} else {
				recordId = recordEnumeration.nextRecordId();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
				recordStore = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return recordId;
	}

	/**
	 * Field 0 must equal path and field 1 must equal playlist; returns the first matching record
	 * id, or -1.
	 */
	public int findPlaylistItemId(final String path, final String playlist){
		int recordId = -1;
		
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("PlylstItm1", true);
			RecordEnumeration recordEnumeration = recordStore.enumerateRecords(
					new RecordFilter() {
						private String value1 = path;
						private String value2 = playlist;
						
						private int index1 = 0;
						private int index2 = 1;
						
						public boolean matches(byte[] data) {
							String dataString = null;
							try {
								dataString = new String(data, "UTF-8").trim();
								String[] fields = StringUtil.split(dataString, "[@#$]");
								if (!fields[index1].equals(value1)) {
									return false;					
								} else if (value2 == null) {
									return true;
								} else {
									if (!fields[index2].equals(value2))
										return false;
									else
										return true;
								}
							} catch (Exception e) {
								return false;
							}			
						};

					},
					null, true);
			
			if (!recordEnumeration.hasNextElement()) {
				recordId = -1;
			} else {
				recordId = recordEnumeration.nextRecordId();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
				recordStore = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return recordId;
	}
	
	public Vector getRecentlyLoaded() {
		return loadPlaylistItems("Последние загруженные");
	}
	
	public Vector getRecentInternet() {
		return loadPlaylistItems("Интернет - Последнее");
	}
	
	public Vector getFavoritesInternet() {
		return loadPlaylistItems("Интернет - Избранное");
	}

	public Vector getRecentPlayer() {
		return loadPlaylistItems("Плеер - Последнее");
	}
	
	public Vector getFavoritesPlayer() {
		return loadPlaylistItems("Плеер - Избранное");
	}
	
	/**
	 * Copies every database item, queried with a null value and type -1, into a ConfigRecord using
	 * author as contentId, plus path and title; returns null if the query or the copying fails.
	 */
	public Vector getAllItems() {
		ItemDatabase db = ItemDatabase.getInstance();

		Vector items = null;
		try {
			Vector allItems = db.queryItems(null, -1);

			items = new Vector();
			for (int i = 0; i < allItems.size(); i++) {
				ItemRecord ir = (ItemRecord) allItems.elementAt(i);
				ConfigRecord configRecord = new ConfigRecord();
				configRecord.contentId = ir.author;
				configRecord.path = ir.path;
				configRecord.title = ir.title;
				items.addElement(configRecord);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			db = null;
		}
		return items;
	}
	
	
	public Vector getItemsByType(final String value, final int type) {
		ItemDatabase db = ItemDatabase.getInstance();
		
		// map the folder type to the item type used by the database
		int actualType = -1;

		// Only folder types 6, 7 and 8 map to database types 8, 9 and 11; any other type passes
		// -1, as getAllItems does.
		if (type == 6)
			actualType = 8;
		else if (type == 7)
			actualType = 9;
		else if (type == 8)
			actualType = 11;

		Vector items = new Vector();
		try {
			Vector allItems = db.queryItems(value, actualType);

			for (int i = 0; i < allItems.size(); i++) {
				ConfigRecord configRecord = new ConfigRecord();
				ItemRecord ir = (ItemRecord) allItems.elementAt(i);
				configRecord.contentId = ir.author;
				configRecord.path = ir.path;
				configRecord.title = ir.title;
				items.addElement(configRecord);
			}
		} catch (Exception e) {
			// Unlike getAllItems, a failure here returns the items copied so far instead of null.
			e.printStackTrace();
		} finally {
			db = null;
		}
		return items;
	}
	
	public void addRecentlyLoaded(String title, String path, String contentId) throws RecordStoreFullException {
		Vector recs = getRecentlyLoaded();
		// When the list already holds ten entries and this path is not among them, element 9 is
		// removed to make room; it has the lowest order value and so is the oldest. A path already
		// in the list leaves the list untouched, and the save below is then skipped as a
		// duplicate.
		if ((recs != null) && (recs.size() == 10) && (findPlaylistItemId(path, "Последние загруженные") < 0)) {
			deletePlaylistItem((ConfigRecord) recs.elementAt(9));
		}

		ConfigRecord r = new ConfigRecord();
		r.playlist = "Последние загруженные";
		r.title = title;
		r.path = path;
		r.contentId = contentId;
		savePlaylistItem(r);
		
	}

	public void addFavoriteInternet(String title, String path, String size,
			String contentId) throws RecordStoreFullException {
		// Favorites have no size cap; only the duplicate check in savePlaylistItem applies.
		ConfigRecord r = new ConfigRecord();
		r.playlist = "Интернет - Избранное";
		r.title = title;
		r.size = size;
		r.contentId = contentId;
		r.path = path;
		savePlaylistItem(r);
	}

	public void addFavoritePlayer(String title, String path, String contentId) throws RecordStoreFullException {
		ConfigRecord r = new ConfigRecord();
		r.playlist = "Плеер - Избранное";
		r.title = title;
		r.path = path;
		r.contentId = contentId;
		savePlaylistItem(r);
	}

	public void addRecentInternet(String title, String path, String size,
			String contentId) throws RecordStoreFullException {
		Vector recs = getRecentInternet();
		// Same ten-entry trimming as addRecentlyLoaded, applied to the recent internet list.
		if ((recs != null) && (recs.size() == 10) && (findPlaylistItemId(path, "Интернет - Последнее") < 0)) {
			deletePlaylistItem((ConfigRecord) recs.elementAt(9));
		}

		ConfigRecord r = new ConfigRecord();
		r.playlist = "Интернет - Последнее";
		r.title = title;
		r.path = path;
		r.size = size;
		r.contentId = contentId;
		savePlaylistItem(r);
	}

	public void addRecentPlayer(String title, String path, String contentId) throws RecordStoreFullException {
		Vector recs = getRecentPlayer();
		// Same ten-entry trimming as addRecentlyLoaded, applied to the recent player list.
		if ((recs != null) && (recs.size() == 10) && (findPlaylistItemId(path, "Плеер - Последнее") < 0)) {
			deletePlaylistItem((ConfigRecord) recs.elementAt(9));
		}

		ConfigRecord r = new ConfigRecord();
		r.playlist = "Плеер - Последнее";
		r.title = title;
		r.path = path;
		r.contentId = contentId;
		savePlaylistItem(r);
	}
	
	public void removeFavoriteInternet(String path) {
		// Only playlist and path are set, because deletePlaylistItem finds the record by those two
		// fields alone.
		ConfigRecord cr = new ConfigRecord();
		cr.playlist = "Интернет - Избранное";
		cr.path = path;
		
		deletePlaylistItem(cr);
	}
	
	public void removeFavoritePlayer(String path) {
		ConfigRecord cr = new ConfigRecord();
		cr.playlist = "Плеер - Избранное";
		cr.path = path;
		
		deletePlaylistItem(cr);
	}
	
	public void removeRecentlyLoaded(String path) {
		ConfigRecord cr = new ConfigRecord();
		cr.playlist = "Последние загруженные";
		cr.path = path;
		
		deletePlaylistItem(cr);
	}
	
}
