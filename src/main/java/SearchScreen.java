/*
 * Lists the tracks a server search returns and turns a chosen row into either a download request
 * or online playback. search clears the screen and both vectors, then fetches on a new thread,
 * appending one TrackRecord to rows and its LabelField to fields at the same index. onCommand
 * finds the chosen field's index in fields and reads the TrackRecord at that index in rows. Any
 * other command, or an item not in fields, is passed to the AppController unchanged.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStoreFullException;

/**
 * Screen 5: the tracks the content server found. Each can be downloaded (32) or listened
 * to online (36), which puts it into the online recent list and opens the player.
 */
public class SearchScreen extends BaseScreen {
	private AppController app;
	/**
	 * Kept parallel with fields: index i here holds the track shown by the field at index i there.
	 */
	private Vector rows = new Vector();
	private Vector fields = new Vector();

	public SearchScreen(AppController app) {
		super(false);
		this.app = app;
		setSoftKeys(null, Buttons.back);
	}

	public void search(final String url, String title) {
		setTitle(title);
		// All three are cleared before the thread starts, so an earlier search cannot leave rows
		// paired with the wrong fields.
		removeAll();
		rows.removeAllElements();
		fields.removeAllElements();
		// The search call blocks on the network, so it runs off the caller's thread and each row
		// appears as it is appended.
		new Thread() {
			public void run() {
				try {
					Vector found = ApiClient.search(url);
					for (int i = 0; i < found.size(); i++) {
						TrackRecord row = (TrackRecord) found.elementAt(i);
						LabelField field = new LabelField();
						field.icon = GameScreen.images[13];
						// Rows are numbered from 1, e.g. "1.Title - Artist" for the first track.
						field.text = (i + 1) + "." + row.title + " - " + row.attributes.get("artist");
						field.actions = new byte[][] { { 32, 36 }, null };
						rows.addElement(row);
						fields.addElement(field);
						append(field);
					}
					// Reached only when the search succeeded but returned nothing; a failure takes
					// the catch branch instead.
					if (found.size() == 0)
						message("\u041d\u0438\u0447\u0435\u0433\u043e \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e");
				} catch (Exception e) {
					e.printStackTrace();
					message("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u0438\u0441\u043a\u0430: " + e.getMessage());
				}
			}
		}.start();
	}

	private void message(String text) {
		LabelField field = new LabelField();
		// Message rows are never added to fields, so a command on one gives index -1 in onCommand
		// and is handed to the AppController.
		field.selectable = false;
		field.text = text;
		append(field);
	}

	public void onCommand(int command, Object item) {
		int index = fields.indexOf(item);
		if (index < 0 || (command != 32 && command != 36)) {
			app.handleCommand(command, this);
			return;
		}
		TrackRecord row = (TrackRecord) rows.elementAt(index);
		String size = (String) row.attributes.get("size");
		String contentId = (String) row.attributes.get("contentid");
		if (command == 32) {
			ItemRequest request = new ItemRequest();
			request.url = row.url;
			request.size = size;
			// The file name is the text after the last '/', e.g. ".../files/song2.mp3" gives
			// "song2.mp3"; with no '/', lastIndexOf gives -1 and the whole url is used.
			request.fileName = row.url.substring(row.url.lastIndexOf('/') + 1);
			request.title = row.title;
			request.author = contentId;
			request.attachId = (String) row.attributes.get("attachid");
			request.groupCode = (String) row.attributes.get("groupcode");
			app.handleCommand(2, new Object[] { request, "1" });
			return;
		}
		PlaylistStore store = PlaylistStore.getInstance();
		try {
			// When storage is full, an alert shows and the player is not opened.
			store.addRecentInternet(row.title, row.url, size, contentId);
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
			AppController.showAlert("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u043f\u0430\u043c\u044f\u0442\u0438.");
			return;
		}
		Vector recent = store.getRecentInternet();
		int position = 0;
		// The loop does not break, so with duplicate urls the last match wins; with no match the
		// player starts at 0.
		for (int i = 0; i < recent.size(); i++) {
			if (((ConfigRecord) recent.elementAt(i)).path.equals(row.url))
				position = i;
		}
		app.showScreen(6, new Object[] { new Integer(position), recent, "", new Integer(3) });
	}
}
