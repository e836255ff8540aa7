// Stand-in for the NextGen installer's home operations; callers only hand it on.
package oracle.glcm.opatch.common.api.install;

public interface HomeOperationsExt {
}
