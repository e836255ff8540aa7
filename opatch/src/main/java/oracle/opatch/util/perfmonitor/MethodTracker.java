package oracle.opatch.util.perfmonitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * How this tool works:
 * 
 * 1.This is a handy utility to trace method calls to identity the heavy hitters
 * in a way that requires the least amount of work. For example, the amount of
 * time a particular method takes or the number of times that method was called.
 */
public class MethodTracker {
	private static Logger logger = Logger.getLogger(MethodTracker.class
			.getName());
	private static List<MethodTrackerObj> trackerList = new ArrayList<MethodTrackerObj>();
	private static boolean isMethodTrackingDisabled = false;
	/**
	 * 1024 * 1024 = 1048576 bytes, so heap sizes print as whole megabytes after integer division.
	 */
	private static int mb = 1024 * 1024;

	/**
	 * Constants to identify some high hitting methods
	 */
	private static int highCount = 1000;
	private static long highTime = 60 * 1000;

	static {
		// Disable Method Tracker Tool by setting the env variable
		String isMethodTrackDisabledStr = System
				.getenv("ORACLE_GLCM_METHOD_TRACKER_DISABLE");
		// Only a case-insensitive "true" disables tracking; any other value, or no variable,
		// leaves it on.
		if (isMethodTrackDisabledStr != null
				&& isMethodTrackDisabledStr.equalsIgnoreCase("true")) {
			isMethodTrackingDisabled = true;
		}
		
		// Set needed constants
		String highCountEnvVar = System.getenv("ORACLE_GLCM_METHOD_TRACKER_HIGH_COUNT");
		String highTimeEnvVar = System.getenv("ORACLE_GLCM_METHOD_TRACKER_HIGH_TIME");
		
		// Both parses share one try, so a non-numeric count also leaves the time at its 60000 ms
		// default.
		try {
			if(highCountEnvVar != null && highCountEnvVar.length() > 0) {
				highCount = Integer.parseInt(highCountEnvVar);
			}
			
			if(highTimeEnvVar != null && highTimeEnvVar.length() > 0) {
				// The value is in milliseconds, the same unit convertTime reads from getTimeSpent.
				highTime = Integer.parseInt(highTimeEnvVar);
			}
		} catch(Exception ex) {
			//Ignore exception
		}
	}

	public static boolean isMethodTrackingDisabled() {
		return isMethodTrackingDisabled;
	}

	public static void setMethodTrackingDisabled(boolean isMethodTrackingDisabled) {
		MethodTracker.isMethodTrackingDisabled = isMethodTrackingDisabled;
	}

	public static MethodTrackerObj getTracker(String tag) {
		return initializeTracker(tag);
	}

	public static MethodTrackerObj initializeTracker(String tag) {
		try {
			MethodTrackerObj obj = new MethodTrackerObj(isMethodTrackingDisabled);
			
			//If method tracking is disabled then just return a new empty object
			if(isMethodTrackingDisabled) {
				return obj;
			}
			
			// Element 0 is getStackTrace and 1 is this method. Through getTracker, index 3 is the
			// method that called getTracker. A direct call to initializeTracker shifts that by one
			// frame.
			StackTraceElement[] stes = Thread.currentThread().getStackTrace();
			String methodName = stes[3].getMethodName();
			String className = stes[3].getClassName();
			int lineNum = stes[3].getLineNumber();
			obj.setClassName(className);
			obj.setMethodName(methodName);
			obj.setLineNum(lineNum);
			obj.setStackTrace(stes);
			// If exists, update the tag. Mostly would be applicable for parent
			// object
			if (tag != null && tag.length() > 0) {
				obj.setTag(tag);
			}

			// The search starts at index 4, the frame above the tracked method, so a tracker is
			// never its own parent.
			MethodTrackerObj parentObj = findParentObj(4, stes);
			if (parentObj != null) {
				// Each nesting level indents its output two spaces further than its parent.
				obj.setPrintTabSpace(parentObj.getPrintTabSpace() + 2);
				obj.setParent(parentObj);
			}

			// look for exsiting tracker object already
			for (MethodTrackerObj existingObj : trackerList) {
				// An equal tracker already registered is reused, and obj is dropped before it is
				// added as a child or listed.
				if (existingObj.equals(obj)) {
					return existingObj;
				}
			}
			// This happens only after the duplicate check, so a reused tracker is never added to
			// its parent twice.
			if (parentObj != null) {
				parentObj.addChild(obj);
			}
			obj.setInitComplete(true);
			trackerList.add(obj);

			return obj;
		} catch (Exception ex) {
			// Always return a object no matter what
			logger.fine("Error while Initializing a Method Tracker Object for Tag - "
					+ tag + ". Message: " + ex.getMessage());
			// Callers always get a non-null object, even when the stack lookup fails.
			return new MethodTrackerObj();
		}
	}

	/**
	 * Finds the in-progress tracker whose method appears in the given stack
	 * trace from startIndex on and whose own stack matches the rest of it.
	 */
	private static MethodTrackerObj findParentObj(int startIndex,
			StackTraceElement[] stes) {
		// Frames run from the innermost caller outward, so the nearest in-progress ancestor wins.
		for (int i = startIndex; i < stes.length; i++) {
			StackTraceElement ste = stes[i];
			for (MethodTrackerObj mtObj : trackerList) {
				if (mtObj.isInprogress()
						&& ste.getClassName().equalsIgnoreCase(
								mtObj.getClassName())
						&& ste.getMethodName().equalsIgnoreCase(
								mtObj.getMethodName())) {

					// Matching class and method alone could pick a tracker from another call path.
					// The rest of the stack must match too.
					if(compareStackTrace(stes, mtObj.getStackTrace(), i)) {
						return mtObj;
					}
				}
			}
		}
		return null;
	}

	/*
	 * Compares the hash code of the remaining portion of the stack trace from
	 * the parent position with the hash code of the stack trace of an existing
	 * tracker. When they match the tracker can be used as the parent,
	 * otherwise it is ignored.
	 */
	private static boolean compareStackTrace(StackTraceElement[] src,
			StackTraceElement[] tar, int srcStartIndex) {
		StringBuffer srcStack = new StringBuffer();
		StringBuffer tarStack = new StringBuffer();
		// Index 3 is the tracked method in the tracker's own stack, the frame that lines up with
		// src at srcStartIndex. Line numbers are left out, so calls from different lines of the
		// same methods still match.
		for (int i = 3; i < tar.length; i++) {
			tarStack.append(tar[i].getClassName() + tar[i].getMethodName());
		}
		for (int i = srcStartIndex; i < src.length; i++) {
			srcStack.append(src[i].getClassName() + src[i].getMethodName());
		}

		// Only the hash codes of the joined class and method names are compared.
		if (srcStack.toString().hashCode() == tarStack.toString().hashCode()) {
			return true;
		}
		return false;
	}

	public static void printStatistics(boolean printFineStatistcis) {
		String str = getStatistics(printFineStatistcis);
		// Print it to the console
		System.out.println(str);
	}

	public static String getStatistics(boolean printFineStatistcis) {
		// Returns an empty string, so printStatistics prints just a blank line.
		if(isMethodTrackingDisabled) {
			return "";
		}
		
		try {
			StringBuffer sbf = new StringBuffer("\n");
			sbf.append("____________________________________________Method Tracker_________________________________________________________________________________");
			sbf.append("\n");
			Map<String, MethodTrackerObj> consolidatedParents = new HashMap<String, MethodTrackerObj>();
			Map<String, Long> consolidatedTagTimes = new HashMap<String, Long>();

			// Times are changed in place on the stored trackers, so the sums below use each method's
			// own time without its children. They are put back once the sums are taken.
			deductChildrenTime(trackerList);

			for (MethodTrackerObj trackerObj : trackerList) {
				if (trackerObj.getParent() == null) {
					// Trackers of the same class, method and tag merge into one line. A null tag
					// becomes the text "null" in the key.
					String key = trackerObj.getClassName() + "."
							+ trackerObj.getMethodName() + "."
							+ trackerObj.getTag();
					MethodTrackerObj consParent = mapToConsolidatedObj(
							consolidatedParents, trackerObj);
					// now consolidate children for this parent, with those of earlier trackers of the key
					Map<String, MethodTrackerObj> consChildren = consolidateChildren(trackerObj, consParent.getChildren());
					if (consChildren != null) {
						consParent.setChildren(new ArrayList<MethodTrackerObj>(
								consChildren.values()));
					}
					consolidatedParents.put(key, consParent);
				}

				// Consolidate the tag times
				if (consolidatedTagTimes.containsKey(trackerObj.getTag())) {
					long cumilativeTime = consolidatedTagTimes
							.get(trackerObj.getTag());
					cumilativeTime += trackerObj.getTimeSpent();
					consolidatedTagTimes.put(trackerObj.getTag(),
							cumilativeTime);
				} else {
					consolidatedTagTimes.put(trackerObj.getTag(),
							trackerObj.getTimeSpent());
				}
			}
			restoreChildrenTime(trackerList);
			sbf.append("                        **** Method Statistics ****");
			sbf.append("\n");
			for (String key : consolidatedParents.keySet()) {
				MethodTrackerObj parent = consolidatedParents.get(key);
				sbf.append(getPrintableString(parent));
			}

			sbf.append("\n                        **** Phase Statistics ****");
			sbf.append("\n");
			long totalTagTime = 0l;
			for (String key : consolidatedTagTimes.keySet()) {
				totalTagTime += consolidatedTagTimes.get(key);
				sbf.append(key
						+ " = "
						+ convertTime(consolidatedTagTimes.get(key)));
				sbf.append("\n");
			}
			// The phase total is printed only when it is positive.
			if (totalTagTime > 0) {
				sbf.append("\nTotal Time in all Phases =  "
						+ convertTime(totalTagTime));
				sbf.append("\n");
			}
			sbf.append("\n");

			if (printFineStatistcis) {
				sbf.append("\n\n                        **** Tracker Utility Statistics ****");
				sbf.append("\n");
				sbf.append("Number of Tracker Objects Created  --> "
						+ trackerList.size());
				sbf.append("\n");
				sbf.append("Number of times trackers used      --> "
						+ MethodTrackerObj.trackerUseCount);
				sbf.append("\n");
				sbf.append("Overhead time spent in tracker tool --> "
						+ convertTime(MethodTrackerObj.trackerTimeSpent));
				sbf.append("\n");
			}

			sbf.append("___________________________________________________________________________________________________________________________________________");
			sbf.append("\n");
			return sbf.toString();
		} catch (Exception ex) {
			String errorMsg = "An error occured while generating Method Tracker Statistics. Message - "
					+ ex.getMessage();
			return errorMsg;
		}
	}

	private static void deductChildrenTime(List<MethodTrackerObj> trackerObjs) {
		for (MethodTrackerObj obj : trackerObjs) {
			// Make sure the time of the children are deducted from the current
			// object
			obj.setTimeSpent(obj.getTimeSpent() - obj.getChildrenTimeSpent());

		}
	}

	private static void restoreChildrenTime(List<MethodTrackerObj> trackerObjs) {
		// A child is listed after its parent, so going backwards gives each child its whole time
		// again before its parent adds it back.
		for (int i = trackerObjs.size() - 1; i >= 0; i--) {
			MethodTrackerObj obj = trackerObjs.get(i);
			obj.setTimeSpent(obj.getTimeSpent() + obj.getChildrenTimeSpent());
		}
	}

	/**
	 * Consolidate children in a way. If there are 2 methods calling same sub
	 * methods, then the parent need to show the cumulative total times shown by
	 * the child objects, added to the consolidated children given. Returns null when the parent
	 * has no children.
	 */
	private static Map<String, MethodTrackerObj> consolidateChildren(
			MethodTrackerObj parent, List<MethodTrackerObj> consolidated) {
		if (parent.hasChildren()) {
			Map<String, MethodTrackerObj> consolidatedChildren = new HashMap<String, MethodTrackerObj>();
			for (MethodTrackerObj consChild : consolidated) {
				consolidatedChildren.put(consChild.getClassName() + "." + consChild.getMethodName()
						+ "." + consChild.getTag(), consChild);
			}
			for (MethodTrackerObj child : parent.getChildren()) {
				String key = child.getClassName() + "." + child.getMethodName()
						+ "." + child.getTag();

				MethodTrackerObj consChild = mapToConsolidatedObj(
						consolidatedChildren, child);
				// Indentation comes from the consolidated parent, not from the value stored when
				// the tracker was created.
				consChild.setPrintTabSpace(parent.getPrintTabSpace() + 2);

				// Consolidate the hierarchy
				Map<String, MethodTrackerObj> consChildren2 = consolidateChildren(child, consChild.getChildren());
				if (consChildren2 != null) {
					consChild.setChildren(new ArrayList<MethodTrackerObj>(
							consChildren2.values()));
				}
				consolidatedChildren.put(key, consChild);
			}

			return consolidatedChildren;
		}
		return null;
	}

	/*
	 * The job of this method is to cumulatively set the time spent and counts.
	 * Also copies the original object into a new object and doesn't update the
	 * okriginal objects
	 */
	private static MethodTrackerObj mapToConsolidatedObj(
			Map<String, MethodTrackerObj> list, MethodTrackerObj obj) {

		String key = obj.getClassName() + "." + obj.getMethodName() + "."
				+ obj.getTag();
		if (list.containsKey(key)) {
			MethodTrackerObj consChildObj = list.get(key);
			long cumulativeTime = consChildObj.getTimeSpent();
			cumulativeTime += obj.getTimeSpent();
			// Update the cummulative time spent for this child from the
			// consolidated object
			consChildObj.setTimeSpent(cumulativeTime);

			// Always set the count to the latest instead of adding them up
			consChildObj.setCumulativeCount(obj.getCumulativeCount());
			if (consChildObj.getMaxHeapSize() < obj.getMaxHeapSize()) {
				consChildObj.setMaxHeapSize(obj.getMaxHeapSize());
			}
			return consChildObj;
		} else {
			MethodTrackerObj consChildObj = new MethodTrackerObj();
			consChildObj.setClassName(obj.getClassName());
			consChildObj.setMethodName(obj.getMethodName());
			consChildObj.setMaxHeapSize(obj.getMaxHeapSize());
			consChildObj.setTimeSpent(obj.getTimeSpent());
			consChildObj.setCumulativeCount(obj.getCumulativeCount());
			consChildObj.setTag(obj.getTag());
			return consChildObj;
		}

	}

	private static String getPrintableString(MethodTrackerObj parent) {
		StringBuffer sbf = new StringBuffer();
		String methodName = parent.getClassName() + "." + parent.getMethodName();
		String prefix = "";
		// Top-level entries get a blank line before them. Children get printTabSpace spaces and
		// "|__".
		if (parent.getPrintTabSpace() > 0) {
			for (int i = 0; i < parent.getPrintTabSpace(); i++) {
				prefix += " ";
			}
			prefix += "|__";
		} else {
			sbf.append("\n");
		}

		// "**" marks a method called more than highCount times or running longer than highTime
		// milliseconds.
		if (parent.getCumulativeCount() > highCount
				|| parent.getTimeSpent() > highTime) {
			prefix += "**";
		}

		sbf.append(prefix + " " + methodName + "--> Tag="
				+ parent.getTag() + ", Count=" + parent.getCumulativeCount()
				+ ", Time=" + convertTime(parent.getTimeSpent())
				+ ", Max Heap Size(MB)=" + parent.getMaxHeapSize() / mb);
		sbf.append("\n");

		if (parent.hasChildren()) {
			for (MethodTrackerObj child : parent.getChildren()) {
				sbf.append(getPrintableString(child));
				sbf.append("\n");
			}
		}
		return sbf.toString();
	}

	// Formats milliseconds as HH:mm:ss, treating negative values as 0
	private static String convertTime(long millis) {
		if (millis < 0)
			millis = 0;

		long second = (millis / 1000) % 60;
		long minute = (millis / (1000 * 60)) % 60;
		// Hours wrap at 24, so 90000000 ms prints as 01:00:00. For example, 3725000 ms prints as
		// 01:02:05.
		long hour = (millis / (1000 * 60 * 60)) % 24;

		return String.format("%02d:%02d:%02d", hour, minute, second);
	}
}
