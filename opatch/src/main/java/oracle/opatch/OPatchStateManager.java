package oracle.opatch;

/**
 * The state of the current OPatch run: its phase, whether the user asked to exit, and the error
 * code the run exits with.
 */
public class OPatchStateManager
{
    private OPatchState currentState = OPatchState.INITIALIZATION;
    private boolean exitWithUserReq = false;
    private int errorCode = 0;

    public OPatchState getCurrentState()
    {
        return currentState;
    }

    public void setCurrentState(OPatchState state)
    {
        currentState = state;
    }

    boolean isExitWithUserReq()
    {
        return exitWithUserReq;
    }

    public void setExitWithUserReq(boolean exit)
    {
        exitWithUserReq = exit;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(int code)
    {
        errorCode = code;
    }
}
