// Stand-in for the NextGen patching library's patch type; callers only name it.
package oracle.glcm.opatch.common.api;

public interface Patch {
}
