/*
 * Unit tests of LaunchHandoff on a fake clock, so watchdog timings are checked to the millisecond
 * without sleeping. Scheduled tasks go into a TreeMap keyed by due time, and advance runs them in
 * time order while moving now forward. The Cover records each call as a short event string, and
 * each test compares that list. Where a second, independent handoff is needed, the test builds a
 * fresh test instance and uses its own clock and events.
 */
package com.synedex.adjutant;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

public class LaunchHandoffTest {
    /** A clock that runs scheduled tasks in time order, and a cover that records what it is told. */
    private final TreeMap<Long, Runnable> tasks = new TreeMap<>();
    private final List<String> events = new ArrayList<>();
    private long now;
    /**
     * A task due at a time already taken moves one ms later so none is overwritten, and the
     * returned canceller removes it by that exact key.
     */
    private final LaunchHandoff handoff = new LaunchHandoff((task, delay) -> {
        long at = now + delay;
        while (tasks.containsKey(at)) at++;
        long key = at;
        tasks.put(key, task);
        return () -> tasks.remove(key);
    }, new LaunchHandoff.Cover() {
        public void showConnecting() { events.add("connecting"); }
        public void motionNeeded() { events.add("motion"); }
        public void loadOfflinePage() { events.add("offline"); }
        public void dissolve(boolean localPage) { events.add(localPage ? "dissolve local" : "dissolve"); }
        // Only the text before the first colon is kept, so notes that carry details still compare
        // by their name.
        public void note(String event) { events.add(event.split(":")[0]); }
    });

    /**
     * Runs each task due by now + ms in due order, setting now to its time first so any task it
     * schedules is timed from there, then moves now to the end.
     */
    private void advance(long ms) {
        long end = now + ms;
        while (!tasks.isEmpty() && tasks.firstKey() <= end) {
            now = tasks.firstKey();
            tasks.pollFirstEntry().getValue().run();
        }
        now = end;
    }

    @Test
    public void connectingHintWaitsForTheMotionAndIsDroppedByAHide() {
        handoff.begin();
        advance(3_000);
        // Three seconds pass with no event, because the connecting hint waits for motionEnded.
        assertEquals(List.of(), events);
        handoff.motionEnded();
        assertEquals(List.of("connecting"), events);

        LaunchHandoffTest other = new LaunchHandoffTest();
        other.handoff.begin();
        other.advance(3_000);
        other.handoff.requestHide(false);
        other.handoff.motionEnded();
        // A hide requested before the motion ends replaces the waiting hint: the cover asks for
        // motion and then dissolves, and connecting is never shown.
        assertEquals(List.of("motion", "dissolve"), other.events);
    }

    @Test
    public void dissolvesOnceAndALocalRequestStaysLocal() {
        handoff.begin();
        handoff.requestHide(true);
        handoff.requestHide(false);
        handoff.motionEnded();
        handoff.requestHide(false);
        advance(60_000);
        // Only the first hide acts, and its local flag holds; the later hides and a minute of
        // watchdog time add nothing.
        assertEquals(List.of("motion", "dissolve local"), events);
    }

    @Test
    public void softWatchdogRevealsAFinishedPageThatNeverAsks() {
        handoff.begin();
        handoff.motionEnded();
        handoff.sitePageFinished();
        // The page finished at time 0, so nothing fires at 4999 ms, and the soft watchdog fires at
        // exactly 5000.
        advance(4_999);
        assertEquals(List.of("connecting"), events);
        advance(1);
        assertEquals(List.of("connecting", "soft watchdog", "dissolve"), events);
    }

    @Test
    public void hardWatchdogRevealsACommittedPageOrLoadsTheOfflinePage() {
        handoff.begin();
        handoff.motionEnded();
        handoff.sitePageCommitted();
        advance(20_000);
        assertEquals(List.of("connecting", "hard watchdog", "dissolve"), events);

        LaunchHandoffTest empty = new LaunchHandoffTest();
        empty.handoff.begin();
        empty.handoff.motionEnded();
        empty.advance(20_000);
        // With no page at all, the hard watchdog loads the offline page instead of dissolving.
        assertEquals(List.of("connecting", "offline"), empty.events);
        empty.advance(3_000);
        // If the offline page has not shown 3000 ms later, the cover dissolves as local anyway.
        assertEquals(List.of("connecting", "offline", "offline page did not show in time", "dissolve local"), empty.events);
    }
}
