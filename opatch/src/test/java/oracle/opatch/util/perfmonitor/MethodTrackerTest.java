/*
 * Tests MethodTracker by opening and closing trackers in nested private methods and checking the
 * text that getStatistics returns. Each statistics line names the method that called getTracker,
 * with its tag, count and time. A tracker started while another is open appears one level deeper,
 * behind "|__ ". The tests also check that reading statistics leaves a tracker's time alone, that
 * a method called 1001 times gets a "**" mark, and that disabled tracking records nothing.
 */
package oracle.opatch.util.perfmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MethodTrackerTest {

	/**
	 * Opens and closes a tracker at once, so it only adds a count under whichever tracker is open
	 * when it runs.
	 */
	private void helper() {
		MethodTrackerObj tracker = MethodTracker.getTracker("apply");
		tracker.start();
		tracker.end();
	}

	/**
	 * The tracker stays open across the loop, so outer(3) gives one outer line with three helper
	 * calls nested under it.
	 */
	private void outer(int calls) {
		MethodTrackerObj tracker = MethodTracker.getTracker("apply");
		tracker.start();
		for (int i = 0; i < calls; i++) {
			helper();
		}
		tracker.end();
	}

	private void busy() {
		outer(1001);
	}

	private void leafA() {
		MethodTrackerObj tracker = MethodTracker.getTracker("merge");
		tracker.start();
		tracker.end();
	}

	private void leafB() {
		MethodTrackerObj tracker = MethodTracker.getTracker("merge");
		tracker.start();
		tracker.end();
	}

	private void branch(boolean a) {
		MethodTrackerObj tracker = MethodTracker.getTracker("merge");
		tracker.start();
		if (a) {
			leafA();
		} else {
			leafB();
		}
		tracker.end();
	}

	private void viaA() {
		branch(true);
	}

	private void viaB() {
		branch(false);
	}

	private void root() {
		MethodTrackerObj tracker = MethodTracker.getTracker("merge");
		tracker.start();
		viaA();
		viaB();
		tracker.end();
	}

	/**
	 * The 20 ms sleep gives the report tracker a time above zero, so a time that getStatistics
	 * reset would show up in the test below.
	 */
	private void slow() throws InterruptedException {
		MethodTrackerObj tracker = MethodTracker.getTracker("report");
		tracker.start();
		Thread.sleep(20);
		tracker.end();
	}

	@Test
	public void statisticsTakenTwiceKeepTheTimes() throws Exception {
		MethodTrackerObj tracker = MethodTracker.getTracker("report");
		tracker.start();
		slow();
		tracker.end();
		long time = tracker.getTimeSpent();
		MethodTracker.getStatistics(false);
		MethodTracker.getStatistics(false);
		assertEquals(time, tracker.getTimeSpent());
	}

	@Test
	public void trackersOfOneMethodKeepAllTheirChildren() {
		// Two top-level trackers of branch, then two children of root tracking branch.
		viaA();
		viaB();
		// root calls branch through viaA and viaB, so both leaves also sit two levels deep, under
		// root's branch.
		root();
		String statistics = MethodTracker.getStatistics(false);
		String name = MethodTrackerTest.class.getName();
		for (String leaf : new String[] {"leafA", "leafB"}) {
			assertTrue(statistics.contains("\n  |__ " + name + "." + leaf + "--> Tag=merge"));
			assertTrue(statistics.contains("\n    |__ " + name + "." + leaf + "--> Tag=merge"));
		}
	}

	@Test
	public void nestedCallsShowUnderTheirCaller() {
		outer(3);
		String statistics = MethodTracker.getStatistics(true);
		String name = MethodTrackerTest.class.getName();
		assertTrue(statistics.contains("\n " + name + ".outer--> Tag=apply, Count=1, Time="));
		assertTrue(statistics.contains("\n  |__ " + name + ".helper--> Tag=apply, Count=3, Time="));
		assertTrue(statistics.contains("apply = 00:00:00"));
		assertTrue(statistics.contains("Number of times trackers used      --> "));
	}

	@Test
	public void methodsCalledVeryOftenAreMarked() {
		busy();
		assertTrue(MethodTracker.getStatistics(false).contains("  |__** " + MethodTrackerTest.class.getName() + ".helper--> Tag=apply, Count=1001"));
	}

	@Test
	public void disabledTrackingRecordsNothing() {
		// The finally block turns tracking back on because the switch is static and is still set
		// when later tests run.
		MethodTracker.setMethodTrackingDisabled(true);
		try {
			MethodTrackerObj tracker = MethodTracker.getTracker("apply");
			tracker.start();
			assertTrue(!tracker.isInprogress());
			assertEquals("", MethodTracker.getStatistics(true));
		} finally {
			MethodTracker.setMethodTrackingDisabled(false);
		}
	}
}
