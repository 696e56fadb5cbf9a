/*
 * Single callback that Loader.release queues on its loader thread.
 */
package media.loading;

public interface ReleaseCallback {
    void release();
}
