/*
 * Draws and drives the soft-key bar: each key holds a command list, which fires at once when it is
 * a single command without a submenu and otherwise opens a pop-up above the bar. state tracks
 * closed, menu and submenu, with parent and parentSelected remembering the menu a submenu came
 * from. Keys and pointer taps both end in choose or fire, which hand the command to the
 * KeyHandler. Command bytes index labels, so every command shown needs its label set first.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The soft-key bar at the bottom of a screen: a left and a right key, each holding one
 * command or a list of commands shown as a pop-up menu. A command may open a submenu, and
 * the commands of a group (play mode, backlight) show which one of them is checked.
 * The chosen command is handed to the listener.
 */
public class Menu {
	public static int[] backgroundColor = new int[] { 48, 48, 48 };
	public static int[] borderColor = new int[] { 252, 177, 89 };
	public static int[] textColor = new int[] { 255, 255, 255 };

	private int width;
	private int height;
	private int itemHeight;
	private int barHeight;
	private int rowHeight;
	private Font font;
	private String[] labels;
	private KeyHandler listener;
	// 左、右软键的命令
	private byte[][] keys = new byte[2][];
	// 带子菜单的命令 -> 子菜单的命令
	private Hashtable submenus = new Hashtable();
	// 每组中被选中的命令
	private byte[] checked = new byte[0];
	// 0 关闭, 1 菜单打开, 2 子菜单打开
	private int state = 0;
	private byte[] open;
	private byte[] parent;
	private int selected;
	private int parentSelected;
	private int side;
	private int pressed = -1;

	public Menu(int width, int height, int count, int itemHeight) {
		this.width = width;
		this.height = height;
		this.itemHeight = itemHeight;
		this.labels = new String[count];
		font = GameScreen.font != null ? GameScreen.font : Font.getDefaultFont();
		// The bar is one font line plus itemHeight of padding; pop-up rows get half that padding.
		barHeight = font.getHeight() + itemHeight;
		rowHeight = font.getHeight() + itemHeight / 2;
	}

	public void setLabel(int index, String label) {
		labels[index] = label;
	}

	public void setListener(KeyHandler listener) {
		this.listener = listener;
	}

	public void setItems(byte[] left, byte[] right) {
		keys[0] = left;
		keys[1] = right;
		// Changing the keys drops any open pop-up, which may still list the old commands.
		close();
	}

	public void addCommand(byte command, byte[] children) {
		submenus.put(new Integer(command), children);
	}

	public void setExtra(byte[] checked) {
		// Holds one checked command per group; setCommandState replaces the entry of one group.
		this.checked = checked;
	}

	public void setCommandState(int group, int command) {
		checked[group] = (byte) command;
	}

	public int findCommand(int key, int command) {
		for (int i = 0; keys[key] != null && i < keys[key].length; i++) {
			if (keys[key][i] == command)
				return i;
		}
		return -1;
	}

	public void replaceCommand(int key, int index, int command) {
		keys[key][index] = (byte) command;
	}

	/**
	 * Only the first match on each key is removed.
	 */
	public void removeCommand(int command) {
		for (int k = 0; k < 2; k++) {
			int index = findCommand(k, command);
			if (index != -1) {
				byte[] list = new byte[keys[k].length - 1];
				System.arraycopy(keys[k], 0, list, 0, index);
				System.arraycopy(keys[k], index + 1, list, index, list.length - index);
				keys[k] = list;
			}
		}
	}

	public int getState() {
		return state;
	}

	public int getHeight() {
		return barHeight;
	}

	/**
	 * @param key 0 left soft key or fire, 1 right soft key, 2 up, 3 down, 4 left, 5 right
	 */
	public void pressKey(int key) {
		if (state == 0) {
			// While the menu is closed only the two soft keys act; the arrow keys are ignored.
			if ((key == 0 || key == 1) && keys[key] != null && keys[key].length != 0) {
				pressed = key;
				// A single plain command fires on the press without opening a pop-up.
				if (keys[key].length == 1 && submenus.get(new Integer(keys[key][0])) == null) {
					fire(keys[key][0]);
				} else {
					side = key;
					open = keys[key];
					selected = 0;
					state = 1;
				}
			}
			return;
		}
		switch (key) {
		case 2:
			// Moving up wraps: with three items, up from 0 goes to 2.
			selected = (selected + open.length - 1) % open.length;
			break;
		case 3:
			selected = (selected + 1) % open.length;
			break;
		case 0:
		case 5:
			choose();
			break;
		case 1:
		case 4:
			// Back or left in a submenu returns to the parent menu at the item it was opened from;
			// in the top menu only the right soft key closes it.
			if (state == 2) {
				open = parent;
				selected = parentSelected;
				state = 1;
			} else if (key == 1) {
				close();
			}
			break;
		}
	}

	private void choose() {
		byte command = open[selected];
		byte[] children = (byte[]) submenus.get(new Integer(command));
		if (children != null && children.length != 0) {
			parent = open;
			parentSelected = selected;
			open = children;
			selected = 0;
			state = 2;
			return;
		}
		// Closing before firing lets the handler see, and change, a closed menu.
		close();
		fire(command);
	}

	private void fire(byte command) {
		if (listener != null)
			listener.handleCommand(command);
	}

	public void keyReleased() {
		pressed = -1;
	}

	public void close() {
		state = 0;
		open = null;
		parent = null;
	}

	public void pointerPressed(int x, int y) {
		int top = height - barHeight;
		if (state == 0) {
			if (y >= top)
				pressKey(x < width / 2 ? 0 : 1);
			// A tap does not leave the key drawn as pressed.
			pressed = -1;
			return;
		}
		// Rows count down from the pop-up top, which sits open.length rows above the bar; a tap
		// anywhere else closes the menu.
		int row = (y - (top - open.length * rowHeight)) / rowHeight;
		if (y < top && y >= top - open.length * rowHeight && row < open.length && x >= popupX() && x < popupX() + popupWidth()) {
			selected = row;
			choose();
		} else {
			close();
		}
	}

	private int popupWidth() {
		int w = 0;
		for (int i = 0; i < open.length; i++) {
			w = Math.max(w, font.stringWidth(labels[open[i]]));
		}
		// Widest label plus 36 pixels for the check mark and the submenu arrow, never wider than
		// the screen.
		return Math.min(width, w + 36);
	}

	private int popupX() {
		// The pop-up of the left key is aligned to the left edge, that of the right key to the
		// right edge.
		return side == 0 ? 0 : width - popupWidth();
	}

	private boolean isChecked(byte command) {
		for (int i = 0; i < checked.length; i++) {
			if (checked[i] == command)
				return true;
		}
		return false;
	}

	private String keyLabel(int key) {
		// While a pop-up is open the right key shows label 5, since it then closes or steps back.
		if (key == 1 && state != 0)
			return labels[5];
		if (keys[key] == null || keys[key].length == 0)
			return null;
		// A key with several commands shows label 38 instead of a command label.
		return keys[key].length == 1 ? labels[keys[key][0]] : labels[38];
	}

	public void paint(Graphics g) {
		int top = height - barHeight;
		g.setClip(0, 0, width, height);
		g.setFont(font);
		g.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
		g.fillRect(0, top, width, barHeight);
		g.setColor(borderColor[0], borderColor[1], borderColor[2]);
		g.drawLine(0, top, width, top);
		for (int k = 0; k < 2; k++) {
			String label = keyLabel(k);
			if (label == null)
				continue;
			// The half of the bar under a pressed key is filled in the border color.
			if (pressed == k) {
				g.setColor(borderColor[0], borderColor[1], borderColor[2]);
				g.fillRect(k == 0 ? 0 : width / 2, top + 1, width / 2, barHeight - 1);
			}
			g.setColor(textColor[0], textColor[1], textColor[2]);
			g.drawString(label, k == 0 ? 4 : width - 4, top + itemHeight / 2, Graphics.TOP | (k == 0 ? Graphics.LEFT : Graphics.RIGHT));
		}
		if (state == 0)
			return;
		int x = popupX();
		int w = popupWidth();
		int y = top - open.length * rowHeight;
		g.setColor(backgroundColor[0], backgroundColor[1], backgroundColor[2]);
		g.fillRect(x, y, w, open.length * rowHeight);
		for (int i = 0; i < open.length; i++) {
			if (i == selected) {
				g.setColor(borderColor[0], borderColor[1], borderColor[2]);
				g.fillRect(x, y + i * rowHeight, w, rowHeight);
			}
			g.setColor(textColor[0], textColor[1], textColor[2]);
			// A small filled square marks the checked command of a group.
			if (isChecked(open[i]))
				g.fillRect(x + 5, y + i * rowHeight + rowHeight / 2 - 3, 6, 6);
			g.drawString(labels[open[i]], x + 16, y + i * rowHeight + itemHeight / 4, Graphics.TOP | Graphics.LEFT);
			if (submenus.get(new Integer(open[i])) != null)
				g.drawString(">", x + w - 4, y + i * rowHeight + itemHeight / 4, Graphics.TOP | Graphics.RIGHT);
		}
		g.setColor(borderColor[0], borderColor[1], borderColor[2]);
		g.drawRect(x, y, w - 1, open.length * rowHeight);
	}
}
