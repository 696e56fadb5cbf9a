// Compile-only stand-in for library internals (copied library code); nothing runs it.
package media.ui;

public class TrackInformation {
    public int trackIndex;
    public TrackInformation trackGroup;
    public TrackInformation mediaTrackGroup;
    public int trackType;
    public String trackName;
}
