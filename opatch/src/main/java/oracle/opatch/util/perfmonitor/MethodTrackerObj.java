package oracle.opatch.util.perfmonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Figures of one tracked method reached by one call path. The tracked code calls start() when a
 * call begins and end() when it returns; the tracker then counts the call, adds its time and keeps
 * the largest heap seen. A disabled tracker, or one that MethodTracker has not registered, records
 * nothing.
 */
public class MethodTrackerObj {
	/**
	 * How often start() and end() were called on any tracker, and the time that took in
	 * milliseconds.
	 */
	public static long trackerUseCount = 0;
	public static long trackerTimeSpent = 0;

	private boolean disabled;
	private boolean initComplete = false;
	private String className;
	private String methodName;
	private int lineNum;
	private StackTraceElement[] stackTrace = new StackTraceElement[0];
	private String tag;
	private int printTabSpace = 0;
	private MethodTrackerObj parent;
	private long timeSpent = 0;
	private int cumulativeCount = 0;
	private long maxHeapSize = 0;
	private List<MethodTrackerObj> children = new ArrayList<MethodTrackerObj>();
	private int depth = 0;
	private long startTime;

	public MethodTrackerObj() {
		this(false);
	}

	public MethodTrackerObj(boolean disabled) {
		this.disabled = disabled;
	}

	/**
	 * Marks the start of a call of the tracked method.
	 */
	public void start() {
		if (disabled || !initComplete) {
			return;
		}
		long now = System.currentTimeMillis();
		if (depth++ == 0) {
			startTime = now;
		}
		cumulativeCount++;
		Runtime runtime = Runtime.getRuntime();
		maxHeapSize = Math.max(maxHeapSize, runtime.totalMemory() - runtime.freeMemory());
		trackerUseCount++;
		trackerTimeSpent += System.currentTimeMillis() - now;
	}

	/**
	 * Marks the end of the call begun by the last start().
	 */
	public void end() {
		if (disabled || !initComplete || depth == 0) {
			return;
		}
		long now = System.currentTimeMillis();
		if (--depth == 0) {
			timeSpent += now - startTime;
		}
		trackerUseCount++;
		trackerTimeSpent += System.currentTimeMillis() - now;
	}

	public boolean isInprogress() {
		return depth > 0;
	}

	public void setInitComplete(boolean initComplete) {
		this.initComplete = initComplete;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public void setLineNum(int lineNum) {
		this.lineNum = lineNum;
	}

	public StackTraceElement[] getStackTrace() {
		return stackTrace;
	}

	public void setStackTrace(StackTraceElement[] stackTrace) {
		this.stackTrace = stackTrace;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getPrintTabSpace() {
		return printTabSpace;
	}

	public void setPrintTabSpace(int printTabSpace) {
		this.printTabSpace = printTabSpace;
	}

	public MethodTrackerObj getParent() {
		return parent;
	}

	public void setParent(MethodTrackerObj parent) {
		this.parent = parent;
	}

	public long getTimeSpent() {
		return timeSpent;
	}

	public void setTimeSpent(long timeSpent) {
		this.timeSpent = timeSpent;
	}

	public int getCumulativeCount() {
		return cumulativeCount;
	}

	public void setCumulativeCount(int cumulativeCount) {
		this.cumulativeCount = cumulativeCount;
	}

	public long getMaxHeapSize() {
		return maxHeapSize;
	}

	public void setMaxHeapSize(long maxHeapSize) {
		this.maxHeapSize = maxHeapSize;
	}

	public List<MethodTrackerObj> getChildren() {
		return children;
	}

	public void setChildren(List<MethodTrackerObj> children) {
		this.children = children;
	}

	public void addChild(MethodTrackerObj child) {
		children.add(child);
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	public long getChildrenTimeSpent() {
		long total = 0;
		for (MethodTrackerObj child : children) {
			total += child.getTimeSpent();
		}
		return total;
	}

	/**
	 * The class and method names of the frames from the tracked method (index 3) outward.
	 */
	private String getPath() {
		StringBuffer path = new StringBuffer();
		for (int i = 3; i < stackTrace.length; i++) {
			path.append(stackTrace[i].getClassName()).append('.').append(stackTrace[i].getMethodName()).append(';');
		}
		return path.toString();
	}

	/**
	 * Equal when they track the same method reached by the same path; line numbers do not count.
	 */
	public boolean equals(Object other) {
		if (!(other instanceof MethodTrackerObj)) {
			return false;
		}
		MethodTrackerObj obj = (MethodTrackerObj) other;
		return String.valueOf(className).equals(String.valueOf(obj.className))
				&& String.valueOf(methodName).equals(String.valueOf(obj.methodName))
				&& getPath().equals(obj.getPath());
	}

	public int hashCode() {
		return String.valueOf(className).hashCode() * 31 + String.valueOf(methodName).hashCode();
	}
}
