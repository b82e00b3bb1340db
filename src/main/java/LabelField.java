import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One row of a screen list: text, an optional icon, and what choosing it does.
 */
public class LabelField {
	public int x = 0; // x
	public int y = 0; // y
	public String text = ""; // 显示的文本
	public int maxWidth = 100; // 文本的最大宽度
	public byte align = 0; // 文本的对齐方式

	// 字体
	public Font font = null;

	// 点击之后的响应命令
	public byte[][] actions = null;

	// 图标
	public Image icon = null;
	// 是否可选中
	public boolean selectable = true;
	// 选中时是否显示高亮条
	public boolean visible = true;
	// 选中后按确认键执行的命令
	public int commandId = -1;
}
