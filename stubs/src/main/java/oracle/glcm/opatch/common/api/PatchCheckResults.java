// Stand-in for the NextGen patching library's check results type; callers only name it.
package oracle.glcm.opatch.common.api;

public interface PatchCheckResults {
}
