package oracle.opatch.util.perfmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MethodTrackerTest {

	private void helper() {
		MethodTrackerObj tracker = MethodTracker.getTracker("apply");
		tracker.start();
		tracker.end();
	}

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
