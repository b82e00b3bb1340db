/*
 * Holds one track's row, title, URL, cached error and extra attributes.
 */
import java.util.Hashtable;

public class TrackRecord {
	public int rowIndex;
	public String title;
	public String url;
	public ErrorDetail cachedResult = null;

	public Hashtable attributes;

	public TrackRecord() {
		this.attributes = new Hashtable();
	}
}
