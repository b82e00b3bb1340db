/**
 * Soft-key command sets shared by the list screens.
 */
public class Buttons {
	// 返回
	public static final byte[] back = new byte[] { 1 };
}
