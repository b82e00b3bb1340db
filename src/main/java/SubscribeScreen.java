//订购屏
public class SubscribeScreen extends BaseScreen implements ByteHandler {
	private AppController app = null;
	// 是否订购成功标记
	// 为1时，表示订购成功，在界面上按任意键返回
	private byte subscribed = 0;

	/**
	 * 构造函数
	 * 
	 * @param iapp
	 *            AppController对象
	 */
	public SubscribeScreen(AppController iapp) {
		super(false);
		this.app = iapp;
		setTitle("");
		setMenu(AppConfig.menuLabels);
		// The single soft key, 58, makes onCommand start the subscription request.
		this.setSoftKeys(new byte[] { 58 }, new byte[] { 1 });
	}

	/**
	 * Replaces all content with one non-selectable label that shows the given text.
	 */
	public void refresh(String text) {
		this.setSoftKeys(new byte[] { 58 }, new byte[] { 1 });
		removeAll();
		LabelField labelField = new LabelField();
		labelField.selectable = false;
		labelField.text = text;
		append(labelField);
	}

	public void onCommand(int param, Object data) {
		if (param == 58) {
			// 在新线程中请求订购
			Thread checkSubscriptionThread = new Thread() {
				public void run() {
					runCheck(SubscribeScreen.this);
				}
			};
			checkSubscriptionThread.start();
		} else if (param == 1) {
			// 返回
			app.goBack();
		} else if (param == 3) {
			showMenu(false, null);
		}
	}

	public void onResult(Object data) {
	}

	public void onIdle(int param, Object data) {
	}

	/**
	 * 检测是否成功订购
	 */
	private void checkSubscription() {
		String domain = "http://203.0.113.10/rdp/v5.0/tone/subscribe.aspx?";
		ServerMessage serverMessage = null;
		try {
			serverMessage = ApiClient.request(domain);
		} catch (Exception e) {
			e.printStackTrace();
			// On a request failure, subscribed stays 0, so dismissing this alert reaches
			// handleByte without going back.
			AppController.showAlert("", e.getMessage(), new byte[] { 3 }, null,
					this);
			return;
		}

		// 解析失败，或解析后包含错误，表示订购失败
		if (serverMessage.detail != null) {
			// A parsed error detail is shown without a handler, so the screen stays put.
			AppController.showAlert("", serverMessage.detail.text, new byte[] {
					3 }, null, null);
			return;
		}

		// 订购成功
		if (serverMessage.title != null && serverMessage.title.equals("000000")) {
			this.subscribed = 1;
			AppController.showAlert(AppConfig.infoTitle, serverMessage.message, new byte[] {
					3 }, null, this);
		} else {
			AppController.showAlert(AppConfig.infoTitle, serverMessage.message, new byte[] {
					3 }, null, null);
		}
	}

	public void handleByte(byte code) {
		// 是否订购成功标记
		// 为1时，表示订购成功，在界面上按任意键返回
		if (subscribed == 1) {
			// The flag is reset before going back, so a later key press does not go back a second
			// time.
			this.subscribed = 0;
			app.goBack();
		}
	}

	/**
	 * A static entry point that the worker thread uses to run the private check on the given
	 * screen.
	 */
	public static void runCheck(SubscribeScreen subscribeScreen) {
		subscribeScreen.checkSubscription();
	}

}
