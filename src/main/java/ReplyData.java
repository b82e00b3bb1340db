/**
 * Reply data.
 */
public class ReplyData {
	public String text; // Message text
	public ErrorDetail content; // 错误信息
}
