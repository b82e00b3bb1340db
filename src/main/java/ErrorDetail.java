/**
 * An error answered by the server, or met while reading its reply.
 */
public class ErrorDetail {
	public String text;

	public ErrorDetail(String text) {
		this.text = text;
	}
}
