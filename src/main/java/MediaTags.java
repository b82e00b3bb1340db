/**
 * Holds the title, artist, album, genre and other tag text of a track, each null until set.
 */
public class MediaTags {


    public String title  = null;
    public String artist = null;
    public String album  = null;
    public String genre  = null;
    public String attachId = null;
    public String description = null;
    public String tag = null;
}
