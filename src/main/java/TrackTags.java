public class TrackTags {


    public String title  = null;
    public String artist = null;
    public String album  = null;
    public String genre  = null;
}
