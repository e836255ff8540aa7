package oracle.opatch.opatchsdk;

/**
 * A target of patching; holds the outcome type of the checks run against it.
 */
public class OPatchTarget
{
    /**
     * The outcome of one check: its status code and its result text.
     */
    public static class StatusCheck
    {
        private final int statusCode;
        private final String result;

        public StatusCheck(int statusCode, String result)
        {
            this.statusCode = statusCode;
            this.result = result;
        }

        public int getStatusCode()
        {
            return statusCode;
        }

        public String getResult()
        {
            return result;
        }
    }
}
