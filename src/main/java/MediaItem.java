/**
 * Mutable holder of a name, a path and optional error details.
 */
public class MediaItem {


    public String name = "";
    public String path = "";

    public ErrorDetail details;
}
