import javax.microedition.lcdui.Font;

public class TextItem {
	public int x = 0; // x
	public int y = 0; // y
	public String text = ""; // 显示的文本
	public int maxWidth = 100; // 文本的最大宽度
	public byte align = 0; // 文本的对齐方式

	// 字体
	public Font font = null;

	// 点击之后的响应命令
	public byte[][] actions = null;
}
