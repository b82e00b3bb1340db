/**
 * A server reply: the result code, its message, and the error when it could not be read.
 */
public class ServerMessage {
	public String title; // result code, "000000" is success
	/**
	 * The text that goes with the result code in title.
	 */
	public String message;
	public ErrorDetail detail;
}
