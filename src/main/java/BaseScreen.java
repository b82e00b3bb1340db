/*
 * Draws a scrolling list of LabelFields under a centred title, with a Menu painted over the
 * bottom, and turns key and pointer input into cursor moves or Menu presses. The cursor index
 * selected and the first drawn index top change together in setSelectedIndex. Each cursor change
 * runs updateKeys, which puts the selected field's actions in front of the screen's own soft-key
 * commands and hands both sides to the Menu. Commands picked there come back through handleCommand
 * to onCommand, and while the screen is shown a timer repaints it every 300 ms.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The base of the list screens: a title bar, a list of LabelFields with a cursor and the
 * soft-key menu, whose commands are handed to onCommand with the selected item. The
 * selected item's own commands (actions: left, right) come before the screen's soft keys.
 * Also holds the fonts, margins, colours and drawing helpers that the canvases share.
 */
public abstract class BaseScreen extends GameCanvas implements KeyHandler {
	/**
	 * Copied when this class is initialised, so a later reassignment of GameScreen.font or
	 * boldFont is not seen here.
	 */
	public static Font font = GameScreen.font;
	public static Font boldFont = GameScreen.boldFont;
	public static Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
	public static Font largeFont = Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static int lineHeight = font.getHeight();
	public static int rowHeight = font.getHeight() + 4;
	// 标题栏的高度，标题栏下方即内容的起始高度
	public static int titleHeight = 0;
	public static int leftMargin = 5;
	public static int rightMargin = 5;
	public static int textMargin = 5;
	public static int textX = 8;
	public static int[] highlightColor = new int[] { 252, 177, 89 };
	public static int[] normalColor = new int[] { 255, 255, 255 };

	private String title = "";
	private Vector fields = new Vector();
	private Menu menu;
	private byte[] leftKeys;
	private byte[] rightKeys;
	/**
	 * Index in fields of the cursor, or -1 while no selectable item has been appended; top is the
	 * index of the first item drawn.
	 */
	private int selected = -1;
	private int top = 0;
	private Timer repaintTimer;

	/**
	 * setMenu runs here so menu is never null later; leftKeys and rightKeys are still null at this
	 * point, and join accepts that.
	 */
	public BaseScreen(boolean suppressKeyEvents) {
		super(suppressKeyEvents);
		setFullScreenMode(true);
		setMenu(AppConfig.menuLabels);
	}

	/** Draws a title in the title bar. */
	public static void drawText(Graphics g, String text, int x, int y) {
		g.setFont(boldFont);
		g.setColor(normalColor[0], normalColor[1], normalColor[2]);
		// The text is centred vertically in titleHeight: with titleHeight 30 and a 20 px bold font
		// it is drawn at y + 5.
		g.drawString(text, x, y + (titleHeight - boldFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws a text centred, wrapped to the screen width, from y down. */
	public static void drawLines(Graphics g, String text, int y) {
		String[] lines = StringUtil.wrapText(text, GameScreen.screenWidth - 20, font);
		g.setFont(font);
		g.setColor(normalColor[0], normalColor[1], normalColor[2]);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], GameScreen.screenWidth / 2, y + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** Answers a soft-key command; item is the selected LabelField or null. */
	public abstract void onCommand(int command, Object item);

	public void handleCommand(byte command) {
		onCommand(command, selected < 0 ? null : fields.elementAt(selected));
	}

	/** The selected item was activated: by default its commands open on the left soft key. */
	public void handleItem(Object item) {
		menu.pressKey(0);
	}

	public void setTitle(String title) {
		this.title = title;
		repaint();
	}

	public void setMenu(String[] labels) {
		// A new Menu replaces the old one, and updateKeys then puts the current soft keys and item
		// actions back onto it.
		menu = new Menu(GameScreen.screenWidth, GameScreen.screenHeight, labels.length, GameScreen.ITEM_HEIGHT);
		for (int i = 0; i < labels.length; i++) {
			menu.setLabel(i, labels[i]);
		}
		menu.setListener(this);
		updateKeys();
	}

	public void setSoftKeys(byte[] left, byte[] right) {
		leftKeys = left;
		rightKeys = right;
		updateKeys();
	}

	public void showMenu(boolean show, Object item) {
		if (show)
			menu.pressKey(0);
		else
			menu.close();
		repaint();
	}

	public void append(LabelField field) {
		fields.addElement(field);
		// The first selectable field appended takes the cursor, which also scrolls the list and
		// sets the soft keys.
		if (selected < 0 && field.selectable)
			setSelectedIndex(fields.size() - 1);
		repaint();
	}

	public void removeAll() {
		fields.removeAllElements();
		selected = -1;
		top = 0;
		updateKeys();
		repaint();
	}

	public LabelField getItem(int index) {
		return (LabelField) fields.elementAt(index);
	}

	public void setSelectedIndex(int index) {
		// Out-of-range indexes are ignored; selectable is not checked here, so callers decide
		// which items may take the cursor.
		if (index < 0 || index >= fields.size())
			return;
		selected = index;
		if (top > index)
			top = index;
		// top moves down until items top..index fit below the title bar: with listBottom 280,
		// titleHeight 0 and 24 px items, selecting index 12 gives 312 > 278 at top 0, 288 at top 1
		// and 264 at top 2, so top stops at 2. The loop also stops once top reaches index, even if
		// that one item is taller than the space.
		while (top < index && heightOf(top, index) > listBottom() - titleHeight - 2) {
			top++;
		}
		updateKeys();
		repaint();
	}

	private static byte[] join(byte[] a, byte[] b) {
		// When either side is empty the other array is returned as it is, so the result is null
		// when both are null.
		if (a == null || a.length == 0)
			return b;
		if (b == null || b.length == 0)
			return a;
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	private void updateKeys() {
		byte[] left = leftKeys;
		byte[] right = rightKeys;
		if (selected >= 0) {
			// actions[0] goes in front of the left soft key's commands and actions[1] in front of
			// the right one's.
			byte[][] actions = getItem(selected).actions;
			if (actions != null && actions.length > 0)
				left = join(actions[0], left);
			if (actions != null && actions.length > 1)
				right = join(actions[1], right);
		}
		menu.setItems(left, right);
	}

	private int listBottom() {
		return GameScreen.screenHeight - menu.getHeight();
	}

	private String[] linesOf(LabelField field) {
		int width = GameScreen.screenWidth - leftMargin - rightMargin - (field.icon != null ? field.icon.getWidth() + 2 : 0);
		return StringUtil.wrapText(field.text, width, font);
	}

	private int heightOf(LabelField field) {
		// An item is as tall as its wrapped text or its icon, whichever is taller, plus 4 px;
		// paint draws its content 2 px below the item's top.
		return Math.max(linesOf(field).length * lineHeight, field.icon != null ? field.icon.getHeight() : 0) + 4;
	}

	// 从第 from 项到第 to 项（含）的总高度
	private int heightOf(int from, int to) {
		int h = 0;
		for (int i = from; i <= to; i++) {
			h += heightOf(getItem(i));
		}
		return h;
	}

	// 移动光标；没有可选项时滚动列表
	private void move(int step) {
		// Searches from the cursor in the step's direction for the next selectable item; if there
		// is none, the cursor stays where it is.
		for (int i = selected + step; i >= 0 && i < fields.size(); i += step) {
			if (getItem(i).selectable) {
				setSelectedIndex(i);
				return;
			}
		}
		// A list with no selectable item scrolls by one item per arrow press instead.
		if (selected < 0 && top + step >= 0 && top + step < fields.size())
			top += step;
	}

	public void paint(Graphics g) {
		int width = GameScreen.screenWidth;
		g.setClip(0, 0, width, GameScreen.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, width, GameScreen.screenHeight);
		if (GameScreen.images != null && GameScreen.images[7] != null)
			g.drawImage(GameScreen.images[7], 0, 0, Graphics.TOP | Graphics.LEFT);
		if (GameScreen.images != null && GameScreen.images[22] != null)
			g.drawImage(GameScreen.images[22], 0, 0, Graphics.TOP | Graphics.LEFT);
		drawText(g, title, (width - boldFont.stringWidth(title)) / 2, 0);
		g.setFont(font);
		int y = titleHeight + 2;
		// Items are drawn from top until y reaches listBottom, so the last one can be partly
		// covered by the menu painted afterwards.
		for (int i = top; i < fields.size() && y < listBottom(); i++) {
			LabelField field = getItem(i);
			String[] lines = linesOf(field);
			int h = heightOf(field);
			int x = leftMargin;
			// A selected field whose visible flag is false gets no highlight.
			if (i == selected && field.visible) {
				g.setColor(highlightColor[0], highlightColor[1], highlightColor[2]);
				g.fillRect(0, y, width, h);
			}
			if (field.icon != null) {
				g.drawImage(field.icon, x, y + 2, Graphics.TOP | Graphics.LEFT);
				x += field.icon.getWidth() + 2;
			}
			g.setColor(normalColor[0], normalColor[1], normalColor[2]);
			for (int j = 0; j < lines.length; j++) {
				g.drawString(lines[j], x, y + 2 + j * lineHeight, Graphics.TOP | Graphics.LEFT);
			}
			y += h;
		}
		menu.paint(g);
	}

	public void keyPressed(int keyCode) {
		int action = 0;
		try {
			// getGameAction throws IllegalArgumentException for a key code that is not valid, and
			// such a key then counts as no action.
			action = getGameAction(keyCode);
		} catch (Exception e) {
			action = 0;
		}
		// The soft keys are tested first; while the menu is open (state not 0), arrows and fire go
		// to the menu and not to the list.
		if (keyCode == AppConfig.softKeyLeft) {
			menu.pressKey(0);
		} else if (keyCode == AppConfig.softKeyRight || keyCode == -11) {
			menu.pressKey(1);
		} else if (menu.getState() != 0) {
			if (action == UP)
				menu.pressKey(2);
			else if (action == DOWN)
				menu.pressKey(3);
			else if (action == LEFT)
				menu.pressKey(4);
			else if (action == RIGHT)
				menu.pressKey(5);
			else if (action == FIRE)
				menu.pressKey(0);
		} else if (action == UP) {
			move(-1);
		} else if (action == DOWN) {
			move(1);
		} else if (action == FIRE && selected >= 0) {
			handleItem(getItem(selected));
		}
		repaint();
	}

	public void keyReleased(int keyCode) {
		menu.keyReleased();
		repaint();
	}

	public void pointerPressed(int x, int y) {
		// While the menu is open, or for a tap below the list, the pointer goes to the menu.
		if (menu.getState() != 0 || y >= listBottom()) {
			menu.pointerPressed(x, y);
		} else {
			// Walks the same item heights as paint: a tap on the selected item activates it, and a
			// tap on another selectable item only selects it.
			int itemTop = titleHeight + 2;
			for (int i = top; i < fields.size() && itemTop < listBottom(); i++) {
				int h = heightOf(getItem(i));
				if (y >= itemTop && y < itemTop + h && getItem(i).selectable) {
					if (i == selected)
						handleItem(getItem(i));
					else
						setSelectedIndex(i);
					break;
				}
				itemTop += h;
			}
		}
		repaint();
	}

	public void pointerReleased(int x, int y) {
		menu.keyReleased();
		repaint();
	}

	public void showNotify() {
		// The old timer is cancelled first, so repeated showNotify calls don't leave several
		// timers running.
		if (repaintTimer != null)
			repaintTimer.cancel();
		repaintTimer = new Timer();
		repaintTimer.schedule(new TimerTask() {
			public void run() {
				repaint();
			}
		}, 0, 300);
	}

	public void hideNotify() {
		menu.close();
		if (repaintTimer != null)
			repaintTimer.cancel();
		repaintTimer = null;
	}
}
