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

		setButton(Buttons.back);

		setCommands(new byte[] { 3 }, null);

	}

	public void initScan()
	{
		setCommands(new byte[] { 3 }, null);

		clear();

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

		handleMessage(86, null);

		this.doneLabel = new LabelField();
		this.doneLabel.visible = false;
		this.doneLabel.text = "Завершено!";
	}

	public void onResult(Object obj) {
	}


	public void handleMessage(int n, Object mid) {
		if (n == 86)
		{
			clear();
			setCommands(null, new byte[]{5});

			addItem(this.scanLabel);
			addItem(this.foldersLabel);
			addItem(this.filesLabel);
			addItem(this.musicLabel);

			ItemDatabase vecDb=ItemDatabase.getDatabase();

			try {
				ItemDatabase.startScan();
				vecDb.scan(ScanScreen.this);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		else if (n == 5)
		{
			ItemDatabase.stopRequested = true;
		}
		else if (n == 3)
		{
			Vector all = PlaylistStore.getInstance().getAllItems();
			host.showScreen(6, new Object[]{new Integer(0), all, "Плеер - Все треки", new Integer(5)});
			host.refresh();
		}

	}

	public void updateProgress(String s, int folders, int files, int music)
	{
		if (s == null)
		{
			addItem(this.doneLabel);

			setCommands(new byte[] { 3 }, null);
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
