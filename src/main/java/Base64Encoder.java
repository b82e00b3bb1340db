/**
 * Base64 (RFC 4648) encoding.
 */
public class Base64Encoder {
	/**
	 * Index i of this string is the character for the 6-bit value i.
	 */
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static String encode(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i += 3) {
			// Each group of three bytes becomes one 24-bit value; a missing second or third byte
			// stays zero.
			int b = (data[i] & 0xff) << 16;
			if (i + 1 < data.length)
				b |= (data[i + 1] & 0xff) << 8;
			if (i + 2 < data.length)
				b |= data[i + 2] & 0xff;
			sb.append(CHARS.charAt((b >> 18) & 63));
			sb.append(CHARS.charAt((b >> 12) & 63));
			// A one-byte tail such as {0x4D} gives "TQ==": padding takes the place of the sextets
			// that hold no input bits.
			sb.append(i + 1 < data.length ? CHARS.charAt((b >> 6) & 63) : '=');
			sb.append(i + 2 < data.length ? CHARS.charAt(b & 63) : '=');
		}
		return sb.toString();
	}
}
