/*
 * Shows the stored download items as a list and handles play, reordering, deleting and progress
 * updates for them. reloadList loads a Hashtable from ItemStore keyed by the 1-based positions
 * "1", "2" and so on, and builds one LabelField per entry whose text starts with that number and a
 * dot. The command handlers recover the key from the text before the first dot. A delete is first
 * confirmed through app.showConfirm, and deleteAllMode, set just before that call, tells
 * handleByte whether to remove the selected item or all items. onProgress and onFinished arrive
 * through DownloadListener and update or rebuild the rows.
 */
import java.util.Hashtable;

// 已下载文件列表屏
public class ItemListScreen extends BaseScreen implements DownloadListener, ByteHandler {
	private AppController app = null;
	public Hashtable items;
	private LabelField selectedItem; // 当前选中项
	private ItemStore itemStore;
	private String[] itemTitles = null; // 列表项的标题数组
	private int currentIndex; // 上移或下移当前索引
	/**
	 * 0 means a single-item delete is pending and 1 means delete-all; only handleByte reads it.
	 */
	public byte deleteAllMode = 0;
	
	public ItemListScreen(AppController iapp) {
		super(false);
		setTitle("");
		this.app = iapp;
		itemStore = ItemStore.getInstance();
	}
	
	public void reloadList() {
		setTitle("");
		setMenu(AppConfig.menuLabels);
		app.setCurrentScreen(this);
		itemTitles = null;
		DownloadScreen.addListener(this);
		items = null;
		items = itemStore.loadAll();
		
		removeAll();
		// An empty list offers only soft keys 91 and 10; a non-empty list adds 90, which onCommand
		// turns into the delete-all confirmation.
		if (items.size() == 0) {
			this.setSoftKeys(new byte[] { 91, 10 }, new byte[] { 1 });
		} else {
			this.setSoftKeys(new byte[] { 90, 91, 10 }, new byte[] { 1 });
		}
		
		//生成标题列表
		if(items != null)
			itemTitles = new String[items.size()];
		
		// Keys are looked up as strings built from i, so the stored keys must be exactly "1" to
		// "n".
		for (int i = 1; i <= items.size(); i++) {
			DownloadItem downloadItem = (DownloadItem) items.get(i + "");
			LabelField labelField = new LabelField();
			labelField.icon = GameScreen.images[13];
			labelField.text =  i + "." + downloadItem.title + " "
					+ downloadItem.progress;
			if (itemTitles != null) {
				itemTitles[i - 1] = labelField.text;
			}
			//创建列表的各个命令
			if (i == 1) {
				// 只有一项目, 显示：play、delete命令
				if (items.size() == 1){
					labelField.actions = 
						new byte[][] { { 102, 35 },null};
				}
				else {
					// 有多项目时,显示：play、move down、delete命令
					labelField.actions = 
						new byte[][] { { 102, 51, 35 },
								null};
				}
			} else if (i == items.size()) {
				// 最后一项，显示：play、move up、delete命令
				labelField.actions = 
					new byte[][] { { 102, 50, 35 },null};
			} else {
				// 中部项，不设命令
				labelField.actions = 
					new byte[][] {};
			}
			append(labelField);
		}
	}
	
	public void onIdle(int param, Object data) {

	}
	//右侧菜单命令事件处理
	public void onCommand(int param, Object data) {
		// Remembered so that handleByte knows which row the confirmed delete applies to.
		selectedItem = (LabelField) data;
		if (param == 35) {
			deleteAllMode = 0;
			app.showConfirm("\u0412\u044b \u0443\u0432\u0435\u0440\u0435\u043d\u044b, \u0447\u0442\u043e \u0445\u043e\u0442\u0438\u0442\u0435 \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u044d\u0442\u043e\u0442 \u044d\u043b\u0435\u043c\u0435\u043d\u0442?", this);
		} else if (param == 102) {
			String selectItemTitle = ((LabelField) data).text;
			// Row text such as "3.Title 40%" gives the key "3", since the number always comes
			// before the first dot.
			String selectedItemIndex = selectItemTitle.substring(0, selectItemTitle
					.indexOf("."));
			DownloadItem downloadItem = (DownloadItem) items
					.get(selectedItemIndex);
			// Playing is skipped when the item has no url or no path.
			if (downloadItem.url == null || downloadItem.url.length() == 0
					|| downloadItem.path == null || downloadItem.path.length() == 0)
				return;
			ItemRequest audioRequest = new ItemRequest();
			audioRequest.url = downloadItem.url;
			audioRequest.size = downloadItem.size;
			audioRequest.fileName = downloadItem.path;
			audioRequest.title = downloadItem.title;
			audioRequest.author = downloadItem.author;
			audioRequest.attachId = downloadItem.description;
			audioRequest.groupCode = downloadItem.category;

			Object[] objects = new Object[2];
			objects[0] = audioRequest;
			objects[1] = "1";
			// Command 2 receives the request and the string "1" packed together in a two-element
			// array.
			app.handleCommand(2, objects);
		} else if (param == 50) {
			if (data == null) {
				return;
			}
			String selectItemTitle = ((LabelField) data).text;
			String selectedItemIndex = selectItemTitle.substring(0, selectItemTitle.indexOf("."));
			int indexNum = Integer.parseInt(selectedItemIndex);
			DownloadItem downloadItem = (DownloadItem) items.get(selectedItemIndex);
			// Moving up swaps the order value with the item keyed one lower and saves both.
			// currentIndex = indexNum - 2 is the zero-based row above, so item 3 selects row index
			// 1, the second row.
			DownloadItem nextDownloadItem = (DownloadItem) items .get((indexNum - 1) + "");
			String tmpOrder = downloadItem.order;
			downloadItem.order = nextDownloadItem.order;
			nextDownloadItem.order = tmpOrder;

			ItemStore itemStore = ItemStore.getInstance();
			itemStore.save(nextDownloadItem);
			itemStore.save(downloadItem);
			currentIndex = indexNum - 2;
			reloadList();
			setSelectedIndex(currentIndex);
		} else if (param == 51) {
			if (data == null) {
				return;
			}
			String selectItemTitle = ((LabelField) data).text;
			String selectedItemIndex = selectItemTitle.substring(0, selectItemTitle.indexOf("."));
			int indexNum = Integer.parseInt(selectedItemIndex);
			ItemStore itemStore = ItemStore.getInstance();
			DownloadItem downloadItem = (DownloadItem) items .get(selectedItemIndex);
			DownloadItem nextDownloadItem = (DownloadItem) items .get((indexNum + 1) + "");
			String tmpOrder = downloadItem.order;
			downloadItem.order = nextDownloadItem.order;
			nextDownloadItem.order = tmpOrder;
			itemStore.save(nextDownloadItem);
			itemStore.save(downloadItem);
			// Moving down swaps with the item keyed one higher. The zero-based row below is
			// indexNum itself, so item 2 selects index 2, the third row.
			currentIndex = indexNum;
			reloadList();
			setSelectedIndex(currentIndex);
		} else if (param == 90) {
			deleteAllMode = 1;
			app.showConfirm("\u0412\u044b \u0443\u0432\u0435\u0440\u0435\u043d\u044b, \u0447\u0442\u043e \u0445\u043e\u0442\u0438\u0442\u0435 \u0443\u0434\u0430\u043b\u0438\u0442\u044c \u0432\u0441\u0435 \u044d\u043b\u0435\u043c\u0435\u043d\u0442\u044b?", this);
		} else if (param == 91) {

			app.showScreen(45);

		} else if (param == 10) {
			app.showScreen(10);
		} else {
			// Any other command is passed on to the controller with this screen.
			app.handleCommand(param, this);
		}
	}

	public void onResult(Object data) {

	}

	// 下载结束或停止时刷新列表
	public void onFinished(String path) {
		// Rebuilds only while this screen is the one on display.
		if (AppController.display.getCurrent() == this)
			reloadList();
	}
	
	// 显示时清除删除标记
	public void showNotify() {
		super.showNotify();
		// Clears the flag that handleByte sets when a single delete starts.
		Flags.deleting = false;
	}

	// 实现DownloadListener接口，更新下载进度
	public void onProgress(int what, String path, int total) {
		// 取消下载
		if (what == 0
				&& AppController.display
						.getCurrent() == this) {
			AppController
					.showAlert("\u041e\u0442\u043c\u0435\u043d\u0430 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438");
			return;
		}

		if (items == null)
			items = itemStore.loadAll();
		int count = items.size();

		for (int index = 1; index <= count; index++) {
			DownloadItem downloadItem = (DownloadItem) items.get(index + "");
			if (downloadItem != null && downloadItem.path.equals(path)) {

				// Assumes row index - 1 corresponds to key index, as reloadList builds them.
				LabelField labelField = (LabelField) getItem(index - 1);
				// The long multiply keeps total * 100 from overflowing int. For example, total
				// 1,500,000 over size 3,000,000 gives 50, shown as "50%". Values above 100 are
				// capped, and a non-numeric size makes parseInt throw.
				int percent = (int) (total * 100L
						/ Integer.parseInt(downloadItem.size));
				downloadItem.progress = percent > 100 ? 100 + "%" : percent
						+ "%";
				labelField.icon = GameScreen.images[14];
				// A finished item is dropped from the store and the list is rebuilt; the method
				// returns because items has been replaced.
				if (downloadItem.progress.equals("100%")) {
					itemStore.removeItem(downloadItem.path);
					reloadList();
					return;
				} else
					labelField.text = index + "." + downloadItem.title + " "
							+ downloadItem.progress;
			}
		}
	}

	public void handleByte(byte code) {
		// Only code 3 acts, and only after a row has been chosen through onCommand.
		if (selectedItem == null) {
			return;
		}
		if (deleteAllMode == 0 && code == 3) {
			DownloadScreen.exitdown = false;
			Flags.deleting = true;
			String selectItemTitle = selectedItem.text;
			String selectedItemIndex = selectItemTitle.substring(0,
					selectItemTitle.indexOf("."));

			DownloadItem downloadItem = (DownloadItem) items
					.get(selectedItemIndex);
			ItemStore.getInstance().delete(downloadItem);

			MediaInfoStore mediaInfoStore = StringUtil.getStorage();
			// The partial file name is the path up to its first dot plus ".tmp", so "song.mp3"
			// gives "song.tmp".
			final String downloadingTmp = downloadItem.path.substring(0,
					downloadItem.path.indexOf('.')) + ".tmp";
			try {
				mediaInfoStore.deleteKey(downloadingTmp);
				mediaInfoStore.deleteKey(downloadItem.path);
				// The list is reloaded whether or not deleting the stored files succeeds.
				reloadList();
			} catch (Exception e) {
				// 删除文件失败时忽略
				reloadList();
			}
		} else if (deleteAllMode == 1 && code == 3) {
			itemStore.deleteAll();
			reloadList();
		}
	}

	/**
	 * Rebuilds the rows from the current items without reloading them. Null entries and items at
	 * 100% are skipped, and finished items are removed from the store. realIndex keeps the shown
	 * numbers contiguous, while the action choice still uses the original key index.
	 */
	public void refresh(String title) {
		removeAll();
		int count = items.size();
		int realIndex = 1;
		for (int index = 1; index <= count; index++) {
			DownloadItem downloadItem = (DownloadItem) items.get(index + "");
			if (null == downloadItem)
				continue;
			LabelField labelField = new LabelField();
			labelField.icon = GameScreen.images[13];
			if (downloadItem.progress.equals("100%")) {
				setSoftKeys(new byte[] { 90, 91, 10 }, new byte[] { 1 });
				app.setCurrentScreen(this);
				itemStore.removeItem(downloadItem.path);
				continue;
			}
			labelField.text = realIndex + "." + downloadItem.title + " "
					+ downloadItem.progress;
			if (index == 1) {
				// 只有一项目, 显示：play、delete命令
				if (items.size() == 1)
					labelField.actions = 
						new byte[][] {
						{ 102, 35 },
							null};
				else
					// 有多项目时,显示：play、move down、delete命令
					labelField.actions = 
						new byte[][] { { 102, 51,
							35 }, null };
			} else if (index == items.size()) {
				// 最后一项，显示：play、move up、delete命令
				labelField.actions = 
					new byte[][] {
					{ 102, 50,
						35 }, null };
			} else {
				// 中部项，不设命令
				labelField.actions = 
					new byte[][] {};
			}

			append(labelField);
			realIndex++;
		}
	}
}
