/*
 * A full-screen about page that draws its images, the name, version and build lines, and a left
 * soft-key label, and goes back when that soft key is used. Sizes and images are fixed once in the
 * constructor, and paint uses them on every redraw. The background images come from the shared
 * GameScreen.images array and are skipped when missing. A touch in the left half of the command
 * bar, or the left soft key, passes the label to handleAction, which calls controller.goBack()
 * only when the label equals the one set in the constructor.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AboutScreen extends Canvas {
	private AppController controller;
	// 命令条左侧软键文字
	private String leftLabel = "";
	public int screenWidth;
	public int screenHeight;
	public int contentWidth;
	
	// 标题栏下方内容的起始高度
	public int scrollY = 20;
	// 命令条的背景图片
	public Image menuImage = null;
	public Image aboutImage = null;

	/**
	 * AboutScreen构造函数
	 * 
	 * @param controller
	 *            AppController操作对象
	 */
	public AboutScreen(AppController controller) {
		// 执行父类构造函数
		super();

		this.controller = controller;
		// 设置为全屏模式显示
		setFullScreenMode(true);
		// Read after switching to full-screen mode, so the sizes cover the whole display that
		// paint and isLeftKey measure against.
		screenWidth = getWidth();
		screenHeight = getHeight();
		// 计算去掉两侧边距后的内容宽度
		contentWidth = screenWidth - BaseScreen.leftMargin - BaseScreen.rightMargin;
		// 命令条图片
		try {
			// Both loads share one try block, so a failure on the second image still leaves
			// menuImage set, and a failure on the first leaves both images null.
			menuImage = Image.createImage("/15.png");
			aboutImage = Image.createImage("/about.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		//初始化默认的命令条左侧软键文字
		leftLabel = "\u041d\u0430\u0437\u0430\u0434";
	}

	/**
	 * 屏幕绘制
	 * 
	 * @param g
	 *            Graphics对象
	 */
	public void paint(Graphics g) {

		// The height of one small-font line is the row step for every text line below, so each
		// line's y is a multiple of it.
		int fontHeight = BaseScreen.smallFont.getHeight();// 小号字体的高度，作为后面内容的行间距
		int oldColor = g.getColor(); // 保存上一次的颜色

		// 绘制整个屏幕的背景图片
		if ( GameScreen.images != null && GameScreen.images[7] != null) {
			// Each shared background is drawn only when both the array and that entry exist.
			g.drawImage(GameScreen.images[7], 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		
		// 标题栏下方内容的起始高度
		scrollY = BaseScreen.titleHeight;
		// 绘制背景框图片
		if ( GameScreen.images != null && GameScreen.images[22] != null) {
			g.drawImage(GameScreen.images[22], 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		// 绘制命令条的背景图片
		if (menuImage != null) {
			// The bar is anchored bottom-left at screenHeight, so it sits flush with the bottom
			// edge whatever its height.
			g.drawImage(menuImage, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
		}
		//绘制屏幕顶部固定的内容
		BaseScreen.drawText(g, "", 
			(screenWidth - BaseScreen.largeFont.stringWidth("")) / 2, 0);

		// 绘制MPlayer图标
		if (aboutImage != null)
			g.drawImage(aboutImage, 5, scrollY + 10, Graphics.TOP | Graphics.LEFT);

		// 设置字体颜色
		g.setColor(0xffffff);
		// 设置字体大小
		g.setFont(BaseScreen.smallFont);
		// 在图标右侧显示名称和版本
		g.drawString("MPlayer", aboutImage.getWidth() + 20, scrollY + fontHeight, Graphics.TOP
				| Graphics.LEFT);
		// The version line sits one row below the name: the name is at scrollY + fontHeight and
		// the version at scrollY + 2 * fontHeight, both to the right of the icon with a 20 px gap.
		g.drawString("\u0412\u0435\u0440\u0441\u0438\u044f:" + AppConfig.platformVersion, aboutImage.getWidth() 
			+ 20, scrollY + 2
				* fontHeight, Graphics.TOP | Graphics.LEFT);
		// The build ID is the first eight characters of the build literal, then "-" and the
		// platform version, placed below the icon at its height plus two rows.
		g.drawString("Build ID:" + "201001140930".substring(0, 8)
				+ "-" + AppConfig.platformVersion, 5, aboutImage.getHeight()
				+ 2 * fontHeight, Graphics.TOP | Graphics.LEFT);
		// 文本超过单行宽度时，官方网站分行显示
		int startY = aboutImage.getHeight() + 2 * fontHeight;
		// When the measured text is wider than the screen minus 10 px, the block takes three rows
		// below startY; otherwise it takes two rows.
		if (BaseScreen.smallFont.stringWidth("") > (getWidth() - 10)) {
            	g.drawString("\u041e\u0444\u0438\u0446\u0438\u0430\u043b\u044c\u043d\u044b\u0439 \u0441\u0430\u0439\u0442:", 5, startY + fontHeight,
                    	Graphics.TOP | Graphics.LEFT);
            	g.drawString("", 5, startY + 2 * fontHeight, Graphics.TOP
                    + Graphics.LEFT);
            	g.drawString("Example Telecom", 5, startY + 3 * fontHeight,
                    	Graphics.TOP | Graphics.LEFT);
		} else {
            	g.drawString("", 5, startY + fontHeight,
                    	Graphics.TOP | Graphics.LEFT);
            	g.drawString("Example Telecom", 5, startY + 2 * fontHeight,
                    	Graphics.TOP | Graphics.LEFT);
		}

		// 命令条上的文字绘制
		g.setFont(BaseScreen.largeFont);
		g.setColor(0xffffff);
		// With a BOTTOM anchor, the baseline y = screenHeight - (barHeight - fontHeight) / 2
		// centres the text in the bar. For example, screen 320, bar 30 and font 20 give y = 315,
		// so the text spans 295 to 315 inside a bar spanning 290 to 320.
		if (leftLabel != null && leftLabel.length() != 0)
			g.drawString(leftLabel, 10, screenHeight - (menuImage.getHeight() - BaseScreen.largeFont.getHeight()) / 2, Graphics.BOTTOM
			| Graphics.LEFT);
		
		
		// 恢复环境
		g.setColor(oldColor);

	}
	
	public void pointerPressed(int x, int y) {
		//命令条区域点中
		if (isLeftKey(x, y)) {
			handleAction(leftLabel);
		}
	}
	
	private boolean isLeftKey(int x , int y)
	{
		// A hit needs y strictly below the top of the bar and x in its left half. For example,
		// with a 240x320 screen and a 240x30 bar, that means y > 290 and x < 120.
		if ((y > (screenHeight - menuImage.getHeight()))
				&& (x < (menuImage.getWidth() / 2))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 按键处理命令条左侧软键按键
	 * 
	 * @param key
	 *            键盘事件值
	 */
	public void keyPressed(int key) {

		// The left soft key acts only while a non-empty label is shown.
		if ((key == AppConfig.softKeyLeft)
				&& (leftLabel != null && leftLabel.length() != 0)) {
			handleAction(leftLabel);
		}
	}

	/**
	 * 处理命令条左侧软键命令，调用AppController的goBack()
	 * 
	 * @param action
	 *            命令条左侧软键文字
	 */
	public void handleAction(String action) {
		// Any other string is ignored.
		if (action.equals("\u041d\u0430\u0437\u0430\u0434")) {
			controller.goBack();
		}
	}
	
}
