/**
 * Lyrics and length read from the ID3v2 tag at the start of a track.
 */
public class TrackInfo {
	public String lyrics = null;
	public String durationSeconds = null;
}
