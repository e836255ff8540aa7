/*
 * Declares the read-write inventory operations layered on IIPMReadServices, so an implementation
 * also has to supply every read operation. Members cover locking a home, verifying, adding,
 * saving, removing and deleting patches, upgrading a version, saving the install inventory,
 * reporting the read-write lock state and closing with a lock reset.
 */
package oracle.opatch.ipm;

import java.util.List;

import oracle.opatch.OPatchException;
import oracle.opatch.OneOffEntry;
import oracle.opatch.PatchObject;

public interface IIPMRWServices extends IIPMReadServices {
        public void lockWithoutCreatingPS(String oracleHomePath) throws RuntimeException;
        public void verify(List<OneOffEntry> patches) throws OPatchException;
        public void add(PatchObject patchObject) throws NullPointerException , IllegalAccessException, Exception;
        public void savePatch(PatchObject patch) throws Throwable;
        public void remove(PatchObject patchObject) throws NullPointerException, IllegalAccessException, Exception;
        public void deletePatch(String onHomeLoc, PatchObject patchObject) throws Throwable;
        public void upgradeVersion(String onHomeLoc, String version) throws Throwable;
        public void saveInstallInventory() throws Exception;
        public boolean isLockedAsRW();
        public void closeHomeOpResetLock() throws Throwable;
}
