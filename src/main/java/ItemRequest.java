/**
 * A file to download.
 */
public class ItemRequest {
	public String url;
	public String size;
	public String fileName;
	public String title;
	public String author; // content id
	public String attachId;
	public String groupCode;
	public String description;
}
