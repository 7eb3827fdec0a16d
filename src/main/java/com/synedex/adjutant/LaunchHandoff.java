package com.synedex.adjutant;

/**
 * One-shot reveal handshake between the launch cover and the web view.
 *
 * Contract: begin() at cold open; requestHide() when a page can be
 * revealed; motionEnded() when the cover animation ends.
 * dissolve(localPage) fires ONCE after both. Calls to requestHide
 * after a dissolve is committed are ignored.
 *
 * Threading: the class has no synchronization, so every call and
 * every scheduled callback must run on one thread.
 */
final class LaunchHandoff {
    /**
     * Delays in milliseconds, all measured from the call that schedules them.
     */
    static final long CONNECTING_HINT_MS = 3000;
    static final long OFFLINE_FALLBACK_MS = 3000;
    static final long SOFT_WATCHDOG_MS = 5000;
    static final long HARD_WATCHDOG_MS = 20000;

    interface Cancellable {
        void cancel();
    }

    /** Runs a task after a delay in milliseconds. */
    interface Scheduler {
        Cancellable schedule(Runnable task, long delayMs);
    }

    interface Cover {
        void showConnecting();
        void motionNeeded();
        void loadOfflinePage();
        void dissolve(boolean localPage);
        /** Watchdog outcomes. */
        void note(String event);
    }

    private final Scheduler scheduler;
    private final Cover cover;

    private boolean begun;
    private boolean hideRequested;
    private boolean motionDone;
    private boolean connectingDue;
    private boolean localPage;
    /** A site page committed: the hard watchdog then reveals it
     *  instead of loading the offline page. */
    private boolean siteCommitted;
    private boolean dissolving;
    private Cancellable connecting, hard, soft, offline;

    LaunchHandoff(Scheduler scheduler, Cover cover) {
        this.scheduler = scheduler;
        this.cover = cover;
    }

    void begin() {
        // begin is idempotent. Timers are armed only once.
        if (begun) return;
        begun = true;
        connecting =
            scheduler.schedule(
                () -> {
                    connecting = null;
                    if (hideRequested || dissolving) return;
                    // If the cover is still animating, the hint is deferred until motionEnded.
                    if (motionDone) cover.showConnecting();
                    else connectingDue = true;
                },
                CONNECTING_HINT_MS);
        hard = scheduler.schedule(this::hardWatchdog, HARD_WATCHDOG_MS);
    }

    /** The cover animation ended: show a pending connecting hint,
     *  then dissolve if a hide was already requested. */
    void motionEnded() {
        if (motionDone) return;
        motionDone = true;
        // The deferred hint is shown only if no reveal has started since it was due.
        if (connectingDue && !hideRequested && !dissolving) cover.showConnecting();
        connectingDue = false;
        maybeDissolve();
    }

    /** A page can be revealed. Late calls after a dissolve was
     *  committed do nothing. */
    void requestHide(boolean local) {
        if (dissolving) return;
        // localPage is sticky: once any request is local, the dissolve reports a local page.
        localPage = localPage || local;
        boolean first = !hideRequested;
        hideRequested = true;
        // A hide request makes the connecting hint moot.
        cancel(connecting);
        connecting = null;
        connectingDue = false;
        // On the first request, ask the cover to finish its motion if it has not yet.
        if (first && !motionDone) cover.motionNeeded();
        maybeDissolve();
    }

    /** A site page committed; the hard watchdog now waits for a paint. */
    void sitePageCommitted() { siteCommitted = true; }

    /** A site page finished loading: arm the soft watchdog, which
     *  forces a reveal if no hide is requested 5 s later. */
    void sitePageFinished() {
        siteCommitted = true;
        // The soft watchdog is armed at most once and never after a hide was requested.
        if (hideRequested || dissolving || soft != null) return;
        soft = scheduler.schedule(() -> {
            soft = null;
            if (hideRequested || dissolving) return;
            cover.note("soft watchdog: no signal 5 s after the page loaded");
            requestHide(false);
        }, SOFT_WATCHDOG_MS);
    }

    /** The local (offline) page is showing. */
    void localPageShown() { requestHide(true); }

    boolean isDissolving() {
        return dissolving;
    }

    boolean isHideRequested() {
        return hideRequested;
    }

    private void hardWatchdog() {
        hard = null;
        if (hideRequested || dissolving) return;
        // Without a committed site page, the offline page is loaded. If it does not report in
        // time, the fallback timer forces a local reveal.
        if (siteCommitted) {
            // The page committed but produced no signal in time:
            // reveal what is on screen rather than load the
            // offline page over it.
            cover.note("hard watchdog: page committed but slow, reveal");
            requestHide(false);
            return;
        }
        cover.loadOfflinePage();
        offline =
            scheduler.schedule(
                () -> {
                    offline = null;
                    cover.note("offline page did not show in time");
                    requestHide(true);
                },
                OFFLINE_FALLBACK_MS);
    }

    private void maybeDissolve() {
        // Both a hide request and the end of motion are needed. The dissolving flag makes this
        // fire once.
        if (!hideRequested || !motionDone || dissolving) return;
        dissolving = true;
        cancel(connecting);
        cancel(hard);
        cancel(soft);
        cancel(offline);
        // Pending timers are cancelled so none of them can act after the dissolve.
        offline = soft = hard = connecting = null;
        cover.dissolve(localPage);
    }

    private static void cancel(Cancellable task) {
        if (task != null) task.cancel();
    }
}
