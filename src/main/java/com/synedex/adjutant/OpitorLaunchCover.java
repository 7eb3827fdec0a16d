/*
 * Builds a full-window overlay of a ring, an orb inside a rotating frame and a hidden hint, and
 * adds it on top of the activity's decor view. A LaunchHandoff makes the timing decisions: the
 * cover feeds it page events, and it answers through the Cover methods here. Motion starts once,
 * triggered by the launch screen's exit, by the handoff, or by a timer posted after the first
 * frame. dissolve fades the overlay, and remove detaches it, restores the page's status bar
 * appearance and resolves queued hide calls. All timers run on one main-thread Handler, so remove
 * can clear every pending one at once, including those the handoff scheduled.
 */
package com.synedex.adjutant;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

/**
 * Native launch cover: a ring with an orb that swings into place, shown over
 * the window until the web page is ready, then dissolved.
 *
 * Geometry is given in units; one unit is UNIT_DP dp.
 */
final class OpitorLaunchCover implements LaunchHandoff.Cover {

    private static final String TAG = "OpitorLaunch";

    /**
     * Side of the square ring and orbit frame in dp; at density 2 it becomes 576 px with its
     * center at 288.
     */
    private static final int ICON_DP = 288;
    /**
     * Every *_UNITS constant is multiplied by this and by density: at density 2 one unit is 5 px.
     */
    private static final float UNIT_DP = 2.5f;
    private static final float ORB_TILE_UNITS = 50f;
    private static final float ORB_X_UNITS = 18f;
    private static final float ORB_Y_UNITS = -24f;
    private static final float RING_Y_UNITS = -6f;

    /**
     * Starting pose when animations run: the frame is turned -120 degrees and the orb +120 so it
     * stays upright, at 55% of its size.
     */
    private static final float START_ANGLE = -120f;
    private static final float START_SCALE = 0.55f;

    /**
     * The spin and growth last 400 ms, while the orb's fade reaches full opacity in the first 120
     * ms.
     */
    private static final long MOTION_MS = 400;
    private static final long FADE_IN_MS = 120;
    private static final long DISSOLVE_MS = 260;

    /**
     * Counted from the first frame, not from construction.
     */
    private static final long MOTION_WITHOUT_SPLASH_MS = 2500;
    /**
     * Hint offset below the vertical center, in dp; at density 2 on a 2000 px tall cover the top
     * margin is 208 + 1000 = 1208.
     */
    private static final int HINT_TOP_DP = 12 + 92;
    private static final long HINT_FADE_MS = 200;
    /**
     * Used both for the orb fade when animations are off and for dissolving over the offline page.
     */
    private static final long LOCAL_PAGE_FADE_MS = 150;

    private final Activity activity;
    private final boolean animationsOff;
    private final boolean coverLightBars;
    private final FrameLayout root;
    private final FrameLayout orbit;
    private final ImageView orb;
    private final TextView hint;
    /**
     * Constructed last in the constructor because it receives this cover.
     */
    private final LaunchHandoff handoff;

    /**
     * Shared by the fallback timers and the handoff's scheduler, so one
     * removeCallbacksAndMessages(null) cancels all of them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Base for the elapsed time appended to each log line.
     */
    private final long createdAt = SystemClock.uptimeMillis();
    /**
     * hide calls waiting for the cover to go; remove resolves each one, duplicates included.
     */
    private final List<PluginCall> pendingCalls = new ArrayList<>();
    // Starts the motion if the launch screen never reports its exit.
    private final Runnable motionWithoutSplash = () -> startMotion("no-splash");

    /**
     * Set once by remove; page events, motion, hint, status bar guard and dissolve all return
     * early after it.
     */
    private boolean removed;
    /**
     * Guards startMotion so its triggers start the animation at most once.
     */
    private boolean motionStarted;
    /**
     * Kept only so remove can cancel it; stays null when animations are off or motion has not
     * begun.
     */
    private AnimatorSet motion;
    /**
     * null until the page changes the status bar appearance while the cover shows; afterwards the
     * last such value.
     */
    private Boolean pageLightStatusBars;

    /**
     * Builds the view tree only; nothing is attached until show adds root to the decor view.
     */
    private OpitorLaunchCover(Activity activity) {
        this.activity = activity;
        animationsOff = animationsOff(activity);
        // Status bar icons follow the system night mode while the cover shows.
        coverLightBars = (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES;

        float density = activity.getResources().getDisplayMetrics().density;
        int size = Math.round(ICON_DP * density);
        float center = size / 2f;

        root = new FrameLayout(activity);
        root.setBackgroundColor(activity.getColor(R.color.opitor_background));
        // Holds still and swallows input until the loader dissolves.
        root.setClickable(true);
        root.setFocusable(false);
        root.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        ImageView ring = new ImageView(activity);
        ring.setScaleType(ImageView.ScaleType.FIT_XY);
        ring.setImageResource(R.drawable.opitor_launch_ring);
        ring.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(ring, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));

        orbit = new FrameLayout(activity);
        orbit.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        orbit.setPivotX(size / 2f);
        // Rotation pivot is shifted from the frame center by RING_Y_UNITS; at density 2 the pivot
        // Y is 288 - 30 = 258 px.
        orbit.setPivotY(size / 2f + RING_Y_UNITS * UNIT_DP * density);
        root.addView(orbit, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));

        // At density 2: 50 × 2.5 × 2 = 250 px.
        int tile = Math.round(ORB_TILE_UNITS * UNIT_DP * density);
        orb = new ImageView(activity);
        orb.setScaleType(ImageView.ScaleType.FIT_XY);
        orb.setImageResource(R.drawable.opitor_launch_aide_orb);
        orb.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        FrameLayout.LayoutParams orbParams = new FrameLayout.LayoutParams(tile, tile, Gravity.TOP | Gravity.LEFT);
        // At density 2 the orb's top-left corner lands at 288 + 90 - 125 = 253 left and 288 - 120
        // - 125 = 43 top, centering it on the offset point.
        orbParams.leftMargin = Math.round(center + ORB_X_UNITS * UNIT_DP * density - tile / 2f);
        orbParams.topMargin = Math.round(center + ORB_Y_UNITS * UNIT_DP * density - tile / 2f);
        orbit.addView(orb, orbParams);

        // The orb always starts invisible; with animations off it also skips the turned, shrunken
        // pose, so the fade alone reveals it in its final place.
        orb.setAlpha(0f);
        if (!animationsOff) {
            orbit.setRotation(START_ANGLE);
            orb.setRotation(-START_ANGLE);
            orb.setScaleX(START_SCALE);
            orb.setScaleY(START_SCALE);
        }

        hint = new TextView(activity);
        hint.setText(R.string.connecting);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        hint.setTextColor(activity.getColor(R.color.opitor_muted));
        hint.setGravity(Gravity.CENTER_HORIZONTAL);
        hint.setAlpha(0f);
        root.addView(hint, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // Keeps the hint HINT_TOP_DP below the vertical center on every layout.
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) hint.getLayoutParams();
            int top = Math.round(HINT_TOP_DP * density) + (b - t) / 2;
            // Reassigns only on a change, so a layout with the margin already right requests no
            // further layout.
            if (params.topMargin != top) {
                params.topMargin = top;
                hint.setLayoutParams(params);
            }
        });

        // The scheduler posts on the main handler and returns a Runnable that cancels exactly that
        // post.
        handoff = new LaunchHandoff(
                (fn, ms) -> {
                    handler.postDelayed(fn, ms);
                    return () -> handler.removeCallbacks(fn);
                },
                this);
    }

    /** Attaches the cover and arms the first-frame arbiter. */
    static OpitorLaunchCover show(Activity activity, SplashScreen splashScreen) {
        OpitorLaunchCover cover = new OpitorLaunchCover(activity);
        ((ViewGroup) activity.getWindow().getDecorView())
                .addView(cover.root, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // barsGuard runs before every draw until remove unregisters it.
        cover.root.getViewTreeObserver().addOnPreDrawListener(cover.barsGuard);
        // One-shot listener: unregisters itself before reporting the first frame.
        cover.root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                cover.root.getViewTreeObserver().removeOnPreDrawListener(this);
                cover.firstFrame();
                return true;
            }
        });

        // Without a launch screen, motion waits for the handoff or the timer armed by firstFrame.
        if (splashScreen != null) {
            // Held until the cover has been laid out.
            splashScreen.setKeepOnScreenCondition(() -> !cover.root.isLaidOut());
            splashScreen.setOnExitAnimationListener((SplashScreenViewProvider provider) -> {
                // Drops the system launch screen view at once, with no exit animation of its own,
                // and lets the cover's motion take over.
                provider.remove();
                cover.log("launch screen handed over");
                cover.startMotion("launch-screen-gone");
            });
        }
        // Started only after the cover is attached and its listeners are in place.
        cover.handoff.begin();
        cover.log("cover attached" + (cover.animationsOff ? " (animations off)" : ""));
        return cover;
    }

    boolean isShowing() {
        return !removed;
    }

    /**
     * Falls back to the cover's own appearance when the page has not changed it.
     */
    boolean pageLightStatusBars() {
        return pageLightStatusBars != null ? pageLightStatusBars : coverLightBars;
    }

    /**
     * Resolves at once when the cover is already gone; otherwise the call waits in pendingCalls
     * until remove, and the handoff chooses when to dissolve.
     */
    void hide(PluginCall call) {
        if (removed) {
            call.resolve();
            return;
        }
        pendingCalls.add(call);
        log("web ready");
        handoff.requestHide(false);
    }

    void sitePageCommitted() {
        if (removed) {
            return;
        }
        // Logged once; every commit still reaches the handoff.
        if (!siteCommittedLogged) {
            log("site page visible");
        }
        siteCommittedLogged = true;
        handoff.sitePageCommitted();
    }

    /**
     * Same pattern as sitePageCommitted: only the first load is logged, but every one is
     * forwarded.
     */
    void sitePageFinished() {
        if (removed) {
            return;
        }
        if (!siteFinishedLogged) {
            log("site page loaded");
        }
        siteFinishedLogged = true;
        handoff.sitePageFinished();
    }

    /**
     * Unlike the site events, this one is logged on every call.
     */
    void localPageShown() {
        if (removed) {
            return;
        }
        log("offline page");
        handoff.localPageShown();
    }

    /**
     * Runs from the one-shot pre-draw listener; the flag stops any second run.
     */
    private void firstFrame() {
        if (firstFrameSeen) {
            return;
        }
        firstFrameSeen = true;
        // Keeps the cover above views added to the decor after it.
        ViewGroup parent = (ViewGroup) root.getParent();
        if (parent != null && parent.getChildAt(parent.getChildCount() - 1) != root) {
            root.bringToFront();
            log("first frame (cover raised above the system bar backgrounds)");
        } else {
            log("first frame");
        }
        // If another trigger already started the motion, this post later does nothing because
        // motionStarted is set; otherwise startMotion removes it when it fires first.
        handler.postDelayed(motionWithoutSplash, MOTION_WITHOUT_SPLASH_MS);
    }

    /**
     * The reason is only logged; whichever trigger comes first wins.
     */
    private void startMotion(String reason) {
        if (motionStarted || removed) {
            return;
        }
        motionStarted = true;
        handler.removeCallbacks(motionWithoutSplash);
        // Starts on the next animation frame.
        root.postOnAnimation(() -> {
            log("motion start (" + reason + ")");
            // Reports the landing to the handoff unless the cover was removed meanwhile, as when
            // remove cancels the running set.
            Runnable landed = () -> {
                if (removed) {
                    return;
                }
                log("orb landed");
                handoff.motionEnded();
            };
            if (animationsOff) {
                // No rotation: just fade the orb in.
                orb.animate().alpha(1f).setDuration(LOCAL_PAGE_FADE_MS)
                        .setInterpolator(new PathInterpolator(0.2f, 0.8f, 0.2f, 1f))
                        .withEndAction(landed).start();
                return;
            }
            // One-element array so the lambdas can flip it; every caller runs on the main thread.
            boolean[] done = new boolean[1];
            // Both the end listener and the backstop timer can report; only
            // the first one counts.
            Runnable once = () -> {
                if (!done[0]) {
                    done[0] = true;
                    landed.run();
                }
            };
            // A control point above 1 makes the spin and growth overshoot slightly before
            // settling.
            PathInterpolator arrive = new PathInterpolator(0.34f, 1.25f, 0.64f, 1f);
            ObjectAnimator orbitSpin = ObjectAnimator.ofFloat(orbit, View.ROTATION, START_ANGLE, 0f);
            ObjectAnimator orbSpin = ObjectAnimator.ofFloat(orb, View.ROTATION, -START_ANGLE, 0f);
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(orb, View.SCALE_X, START_SCALE, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(orb, View.SCALE_Y, START_SCALE, 1f);
            for (ObjectAnimator animator : new ObjectAnimator[]{orbitSpin, orbSpin, scaleX, scaleY}) {
                animator.setDuration(MOTION_MS);
                animator.setInterpolator(arrive);
            }
            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(orb, View.ALPHA, 0f, 1f);
            fadeIn.setDuration(FADE_IN_MS);
            fadeIn.setInterpolator(new PathInterpolator(0.34f, 1f, 0.64f, 1f));

            motion = new AnimatorSet();
            motion.playTogether(orbitSpin, orbSpin, scaleX, scaleY, fadeIn);
            motion.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    once.run();
                }
            });
            motion.start();
            // Backstop in case the animator's end callback never arrives.
            long window = Math.round(Math.max(1f, durationScale(activity)) * MOTION_MS);
            handler.postDelayed(once, window + 250);
        });
    }

    @Override
    public void motionNeeded() {
        startMotion("reveal-due");
    }

    @Override
    public void note(String message) {
        log(message);
    }

    @Override
    public void showConnecting() {
        if (removed) {
            return;
        }
        log("connecting hint");
        hint.animate().alpha(1f).setDuration(HINT_FADE_MS)
                .setInterpolator(new PathInterpolator(0.2f, 0.8f, 0.2f, 1f)).start();
    }

    @Override
    public void loadOfflinePage() {
        if (!(activity instanceof MainActivity)) {
            return;
        }
        log("hard watchdog: nothing committed, offline page");
        ((MainActivity) activity).loadOfflinePage();
    }

    @Override
    public void dissolve(boolean offlinePage) {
        if (removed) {
            return;
        }
        log("dissolve" + (offlinePage ? " (offline page)" : ""));
        root.setClickable(false);
        hint.animate().cancel();
        // For example, the offline page fades in 150 ms at scale 1; otherwise it fades in 260 ms
        // and grows to 1.08 unless animations are off.
        long duration = offlinePage ? LOCAL_PAGE_FADE_MS : DISSOLVE_MS;
        // The offline page and animations-off dissolve without growing.
        float expand = offlinePage || animationsOff ? 1f : 1.08f;
        // withLayer draws the fade on a hardware layer; remove runs from the end action.
        root.animate().alpha(0f).scaleX(expand).scaleY(expand)
                .setDuration(duration).setInterpolator(new PathInterpolator(0.4f, 0f, 1f, 1f))
                .withLayer().withEndAction(this::remove).start();
    }

    /**
     * Tears down without the fade: queued calls are cleared before removing, so remove resolves
     * none of them, and every pending handler post is dropped.
     */
    void release() {
        pendingCalls.clear();
        handler.removeCallbacksAndMessages(null);
        if (!removed) {
            remove();
        }
    }

    /**
     * removed is set before the motion is cancelled, so the cancel's end callback reaches landed
     * and stops there.
     */
    private void remove() {
        if (removed) {
            return;
        }
        removed = true;
        // Cancels the no-splash timer, the backstop and any handoff timers posted through the
        // scheduler.
        handler.removeCallbacksAndMessages(null);
        if (motion != null) {
            motion.cancel();
        }
        // Unhooked before detaching so the guard stops forcing the cover's bars.
        root.getViewTreeObserver().removeOnPreDrawListener(barsGuard);
        ViewGroup parent = (ViewGroup) root.getParent();
        if (parent != null) {
            parent.removeView(root);
        }
        // Leave the bars as the page asked for them, not as the window opened.
        if (pageLightStatusBars != null) {
            insetsController().setAppearanceLightStatusBars(pageLightStatusBars);
        }
        log("cover removed");
        // Each queued hide call resolves only after the view has been detached.
        for (PluginCall call : pendingCalls) {
            call.resolve();
        }
        pendingCalls.clear();
    }

    // Keeps the cover's status bar appearance while it shows and remembers
    // what the page set, before each draw.
    private final ViewTreeObserver.OnPreDrawListener barsGuard = this::keepCoverStatusBar;
    private boolean firstFrameSeen;
    /**
     * Each site event is logged once, though forwarded every time.
     */
    private boolean siteCommittedLogged;
    private boolean siteFinishedLogged;

    /**
     * Always returns true so the draw proceeds. Any appearance that differs from the cover's is
     * taken as the page's choice, recorded, then reverted. A page choice equal to the cover's
     * leaves pageLightStatusBars unchanged.
     */
    private boolean keepCoverStatusBar() {
        if (removed) {
            return true;
        }
        WindowInsetsControllerCompat bars = insetsController();
        boolean actual = bars.isAppearanceLightStatusBars();
        if (actual != coverLightBars) {
            pageLightStatusBars = actual;
            bars.setAppearanceLightStatusBars(coverLightBars);
        }
        return true;
    }

    private WindowInsetsControllerCompat insetsController() {
        return WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
    }

    private void log(String message) {
        // Yields lines such as "orb landed +812ms", timed from construction.
        Log.i(TAG, message + " +" + (SystemClock.uptimeMillis() - createdAt) + "ms");
    }

    /**
     * Returns 1 when the setting is absent.
     */
    private static float durationScale(Activity activity) {
        return Settings.Global.getFloat(
                activity.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
    }

    /**
     * true when the system has turned motion off (animators disabled, or the
     * global duration scale at zero). Read once at attach.
     */
    private static boolean animationsOff(Activity activity) {
        // areAnimatorsEnabled exists only from API 26; older versions rely on the scale alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) {
            return true;
        }
        return durationScale(activity) == 0f;
    }
}
