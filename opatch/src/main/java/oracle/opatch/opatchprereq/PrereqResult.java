package oracle.opatch.opatchprereq;

/**
 * The outcome of a prerequisite check. A check passes until something makes it fail.
 */
public class PrereqResult {

    public enum ExecuteStatus {
        PASSED, FAILED
    }

    private ExecuteStatus result = ExecuteStatus.PASSED;

    public void setResult(ExecuteStatus result) {
        this.result = result;
    }

    public ExecuteStatus getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "Prereq result: " + result;
    }
}
