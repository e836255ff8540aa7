package oracle.opatch.opatchsdk;

/**
 * The steps of a patching run, one per kind of session.
 */
public enum OPatchFAStep
{
    APPLY, ROLLBACK, NAPPLY, NROLLBACK, PREREQ, UTIL
}
