// Compile-only stand-in for library internals (copied library code); nothing runs it.
package trackselection;

public interface CandidateFactory {
    collect.CandidateList findCandidates(int rendererIndex, androidx.media3.common.TrackGroup group, int[] support);
}
