/*
 * Screen that runs a music scan and shows its progress. initScan builds the label fields and then
 * issues command 86, which shows them and starts the ItemDatabase scan with this screen as the
 * listener. updateProgress rewrites the counters, and a null name marks the end. Command 5 asks
 * the scan to stop, and command 3 opens screen 6 with all playlist items.
 */
import java.util.Vector;

public class ScanScreen extends BaseScreen implements ScanListener {


	private AppController host;

	private LabelField scanLabel;
	private LabelField foldersLabel;
	private LabelField filesLabel;
	private LabelField musicLabel;
	private LabelField doneLabel;


	public ScanScreen(AppController appController) {
		super(false);
		this.host=appController;


		setTitle("Сканирование музыки");

		setSoftKeys(null, Buttons.back);

		setSoftKeys(new byte[] { 3 }, null);

	}

	public void initScan()
	{
		setSoftKeys(new byte[] { 3 }, null);

		removeAll();

		this.scanLabel = new LabelField();
		this.scanLabel.visible = false;
		this.scanLabel.text = "Сканирование:";



		this.foldersLabel = new LabelField();
		this.foldersLabel.visible = false;
		this.foldersLabel.text = "Проверено папок:";

		this.filesLabel = new LabelField();
		this.filesLabel.visible = false;
		this.filesLabel.text = "Проверено файлов:";

		this.musicLabel = new LabelField();
		this.musicLabel.visible = false;
		this.musicLabel.text = "Музыкальных файлов:";

		this.doneLabel = new LabelField();
		this.doneLabel.visible = false;
		this.doneLabel.text = "Завершено!";

		// Command 86 appends these fields, so initScan must run before that command is handled.
		onCommand(86, null);
	}

	public void onResult(Object obj) {
	}


	public void onCommand(int command, Object item) {
		if (command == 86)
		{
			removeAll();
			setSoftKeys(null, new byte[]{5});

			append(this.scanLabel);
			append(this.foldersLabel);
			append(this.filesLabel);
			append(this.musicLabel);

			ItemDatabase db=ItemDatabase.getInstance();

			try {
				// The static startScan runs before scan, which receives this screen for progress
				// callbacks.
				ItemDatabase.startScan();
				db.scan(this);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		else if (command == 5)
		{
			// Only sets the shared static flag; the scan itself is not stopped from here.
			ItemDatabase.stopRequested = true;
		}
		else if (command == 3)
		{
			Vector all = PlaylistStore.getInstance().getAllItems();
			host.showScreen(6, new Object[]{new Integer(0), all, "Плеер - Все треки", new Integer(5)});
			host.refresh();
		}

	}

	public void updateProgress(String s, int folders, int files, int music)
	{
		// A null name signals the end: the done label is shown and soft key 3 replaces the stop
		// key.
		if (s == null)
		{
			append(this.doneLabel);

			setSoftKeys(new byte[] { 3 }, null);
			return;
		}
		this.scanLabel.text = ("Сканирование:"+s);
		this.foldersLabel.text = ("Проверено папок:"+folders);
		this.filesLabel.text = ("Проверено файлов:"+files);
		this.musicLabel.text = ("Музыкальных файлов:"+music);
	}



	public void onEvent(int n, Object mid) {


	}
}
