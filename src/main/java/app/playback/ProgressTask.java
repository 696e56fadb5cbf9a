/*
 * Runnable that performs one of nine numbered jobs or a default job, chosen by mode, casting owner
 * to whatever type that job needs. Mode 0 is a worker loop that takes tasks from a TaskRunner and
 * runs them, with optional FINE timing logs. Modes 5, 6 and 7 are UI refreshes that post this same
 * object back to a main-thread handler until their condition fails. The other modes start a
 * fast-scroller fade, run a staggered-grid check, run a wrapped runnable at lower priority, drain
 * a reference queue, call a release callback, or start a request manager. An owner that does not
 * match the mode makes run fail with a ClassCastException.
 */
package app.playback;

import glide.engine.ResourceWeakReference;
import glide.engine.ActiveResources;
import http.concurrent.RealBackend;

import http.concurrent.TaskLogger;
import http.concurrent.Task;
import http.concurrent.TaskQueue;
import http.concurrent.TaskRunner;

import app.playback2.AppState;
import app.playback2.HomeScreen;
import app.playback2.LoadProgress;
import app.playback2.LoginScreen;
import app.playback2.LiveChannelScreen;
import app.playback2.Palette;

import kotlin.jvm.internal.Intrinsics;

import recyclerview.FastScroller;
import app.activation.ItemAdapter;

import media.loading.ReleaseCallback;

import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;

public final class ProgressTask implements Runnable {

    public final int mode;
    public final Object owner;

    public ProgressTask(Object object, int mode) {
        this.mode = mode;
        this.owner = object;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Runs queued tasks until none is left
                while (true) {
                    TaskRunner runner = (TaskRunner) this.owner;
                    Task task;
                    // awaitTaskToRun runs while holding the runner's monitor, so it never overlaps other
                    // code synchronized on the runner.
                    synchronized (runner) {
                        task = runner.awaitTaskToRun();
                    }
                    // A null task ends this worker's loop and its run.
                    if (task == null) {
                        return;
                    }
                    final TaskQueue queue = task.queue;
                    Intrinsics.checkNotNull(queue);
                    TaskRunner current = (TaskRunner) this.owner;
                    // The FINE check is read once per task, so the start, failure and finish logs
                    // for that task are either all written or all skipped. When logging is off,
                    // nanoTime stays -1 and is never read.
                    final boolean isLoggable = TaskRunner.logger.isLoggable(Level.FINE);
                    long nanoTime;
                    if (isLoggable) {
                        RealBackend backend = queue.taskRunner.backend;
                        nanoTime = System.nanoTime();
                        TaskLogger.log(task, queue, "starting");
                    } else {
                        nanoTime = -1L;
                    }
                    try {
                        TaskRunner.runTask(current, task);
                    } catch (Throwable failure) {
                        try {
                            ((ThreadPoolExecutor) current.backend.executor).execute(this);
                            throw failure;
                        } finally {
                            // The failure log is written in finally, so it still appears even
                            // though the throw leaves the loop.
                            if (isLoggable) {
                                RealBackend backend = queue.taskRunner.backend;
                                TaskLogger.log(task, queue, "failed a run in ".concat(TaskLogger.formatDuration(System.nanoTime() - nanoTime)));
                            }
                        }
                    }
                    if (isLoggable) {
                        RealBackend backend = queue.taskRunner.backend;
                        TaskLogger.log(task, queue, "finished run in ".concat(TaskLogger.formatDuration(System.nanoTime() - nanoTime)));
                    }
                }
            case 1:
                FastScroller scroller = (FastScroller) this.owner;
                int state = scroller.animationState;
                ValueAnimator animator = scroller.showHideAnimator;
                // Only states 1 and 2 start a fade; any other state returns at once. In state 1
                // the running animation is cancelled first so it stops driving the value.
                if (state != 1) {
                    if (state != 2) {
                        return;
                    }
                } else {
                    animator.cancel();
                }
                scroller.animationState = 3;
                // The animation goes from the current value down to 0 over 500 ms, so an
                // interrupted animation resumes from where it stopped, for example from 0.6 to 0.
                animator.setFloatValues(new float[]{(float) animator.getAnimatedValue(), 0.0f});
                animator.setDuration(500L);
                animator.start();
                return;
            case 2:
                // onScrollStateChanged(0) is the public call that runs the layout manager's gap check.
                ((StaggeredGridLayoutManager) this.owner).onScrollStateChanged(0);
                return;
            case 3:
                // On Android's nice scale, 10 is a lower priority than the default of 0. The
                // setting applies to the calling thread and stays in effect after owner's run
                // returns.
                android.os.Process.setThreadPriority(10);
                ((Runnable) this.owner).run();
                return;
            case 4:
                ActiveResources activeResources = (ActiveResources) this.owner;
                activeResources.getClass();
                // An interrupt ends this loop. Each pass blocks in remove until a reference is
                // enqueued.
                while (true) {
                    try {
                        // Each reference taken from the queue is passed to cleanupActiveReference;
                        // remove() blocks with no timeout.
                        activeResources.cleanupActiveReference((ResourceWeakReference) ((ReferenceQueue) activeResources.resourceReferenceQueue).remove());
                    } catch (InterruptedException e) {
                        // Catching InterruptedException clears the thread's interrupt flag, so the
                        // flag is set again before returning, where the thread's owner can see it.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            case 5:
                LoginScreen loginScreen = (LoginScreen) this.owner;
                LoadProgress progress = loginScreen.pendingSchedule;
                // A null pending schedule ends the refresh chain: nothing is drawn and nothing is
                // posted again.
                if (progress == null) {
                    return;
                }
                View view = loginScreen.progressBar;
                if (view != null) {
                    view.setVisibility(0);
                    // The bar runs from 0 to 1000, so an overall fraction of 0.4567 gives 457.
                    loginScreen.progressBar.setProgress((int) Math.round(progress.overallFraction() * 1000.0));
                }
                TextView textView = loginScreen.statusText;
                if (textView != null) {
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    String message;
                    // All stage arrays are read while holding progress's monitor, so this text is
                    // built from one consistent view for any code that locks the same object.
                    synchronized (progress) {
                        ArrayList pendingLabels = new ArrayList<>();
                        StringBuilder details = new StringBuilder();
                        // Describes the pending stages up to the first of the two main ones
                        for (int stage : progress.stageOrder) {
                            if (!progress.stageDone[stage]) {
                                pendingLabels.add(LoadProgress.stageLabels[stage]);
                                // A pending stage with a known total shows it with digit grouping,
                                // for example 12345 becomes 12,345 plus the unit. Otherwise bytes
                                // read are shown only while the stage's progress is still 0 or
                                // less, for example 3145728 bytes becomes 3.0 MB.
                                if (progress.stageTotals[stage] > 0) {
                                    if (details.length() > 0) {
                                        details.append(", ");
                                    }
                                    details.append(String.format(Locale.US, "%,d %s", Integer.valueOf(progress.stageTotals[stage]), LoadProgress.stageUnits[stage]));
                                } else if (progress.stageBytesRead[stage] > 0L && progress.stageProgress[stage] <= 0.0d) {
                                    if (details.length() > 0) {
                                        details.append(", ");
                                    }
                                    details.append(String.format(Locale.US, "%.1f MB", Double.valueOf(progress.stageBytesRead[stage] / 1048576.0d)));
                                }
                                // The stop happens only when stage 0 or 1 is itself still pending;
                                // a finished stage 0 or 1 is skipped like any other stage.
                                if (stage == 0 || stage == 1) {
                                    break;
                                }
                            }
                        }
                        // When no pending stage was listed, a fixed opening message replaces the
                        // joined labels.
                        if (pendingLabels.isEmpty()) {
                            message = "Opening Nova TV";
                        } else {
                            message = LoadProgress.joinLabels(pendingLabels);
                        }
                        StringBuilder status = new StringBuilder(message);
                        if (details.length() > 0) {
                            status.append("  \u00b7  ");
                            status.append(details);
                        }
                        Locale locale = Locale.US;
                        // The percentage is the same fraction rounded, so 0.4567 shows as 46%.
                        status.append("  \u00b7  " + Math.round(progress.overallFraction() * 100.0d) + "%");
                        // The value is clamped at 0, so a start time later than now cannot produce
                        // a negative elapsed time.
                        long elapsedSeconds = Math.max(0L, (elapsedRealtime - progress.startTime) / 1000L);
                        status.append('\n');
                        status.append(LoadProgress.formatDuration(elapsedSeconds));
                        status.append(" elapsed");
                        long seconds = progress.estimateRemaining(elapsedRealtime);
                        // A negative estimate leaves out the remaining-time part, and anything
                        // above 600 seconds is shown as 10+ min.
                        if (seconds >= 0L) {
                            status.append("  \u00b7  about ");
                            status.append(seconds > 600L ? "10+ min" : LoadProgress.formatDuration(seconds));
                            status.append(" left");
                        }
                        message = status.toString();
                    }
                    textView.setText(message);
                    loginScreen.statusText.setTextColor(Palette.textPrimary);
                }
                // This runnable posts itself again every 500 ms, until a run finds no pending
                // schedule.
                loginScreen.appState.mainHandler.postDelayed(this, 500L);
                return;
            case 6:
                LiveChannelScreen liveScreen = (LiveChannelScreen) this.owner;
                AppState appState = liveScreen.state;
                // Refreshes every minute only while pageIndex is 3 and catalogSection is 1. Once
                // either changes, the chain stops and has to be posted again.
                if (appState.pageIndex == 3 && appState.catalogSection == 1) {
                    liveScreen.refresh();
                    liveScreen.mainHandler.postDelayed(this, 60000L);
                }
                return;
            case 7:
                HomeScreen homeScreen = (HomeScreen) this.owner;
                // The refresh happens only while rebuildPending is set. Once it is cleared, the
                // next run neither notifies nor reschedules, so the chain stops.
                if (homeScreen.rebuildPending) {
                    ItemAdapter adapterHolder = homeScreen.adapter;
                    // A null adapter skips the notify, but the next refresh is still scheduled.
                    if (adapterHolder != null) {
                        adapterHolder.notifyDataSetChanged();
                    }
                    homeScreen.state.mainHandler.postDelayed(this, 60000L);
                }
                return;
            case 8:
                ((ReleaseCallback) this.owner).release();
                return;
            // Any mode not matched above lands here.
            default:
                glide.manager.RequestManager manager = (glide.manager.RequestManager) this.owner;
                // getClass() is called only to throw NullPointerException on a null lifecycle
                // before onStart runs.
                manager.lifecycle.getClass();
                manager.onStart();
        }
    }
}
