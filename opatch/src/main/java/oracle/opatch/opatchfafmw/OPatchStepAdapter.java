/*
 * Wraps one OPatchFAStep with a description, an error message, a success flag and an optional
 * runtime exception, and turns that state into report text. Marking a step failed through
 * setSuccess also sends a command-line error code for the step to the state manager singleton, so
 * the failure is registered as soon as it is recorded. getStepString joins a list of these
 * adapters into one numbered report, using each adapter's toString.
 */
package oracle.opatch.opatchfafmw;

import java.util.Arrays;
import java.util.List;

import oracle.opatch.OPatchStateManagerFactory;
import oracle.opatch.opatchsdk.OPatchFAStep;

/**
 *  Offer one interface to record OPatchStep information.
 */

public class OPatchStepAdapter
{
/**
 * The step this record describes; only the protected constructor sets it, and toString calls
 * name() on it.
 */
private OPatchFAStep step;
private String       stepDescription = "";
private String       errorMsg = "";
/**
 * A step counts as successful until setSuccess(false) is called, so by default toString leaves out
 * the error details.
 */
private boolean      isSuccess = true;
private RuntimeException exceptionObj = null;

protected OPatchStepAdapter(OPatchFAStep faStep)
{
   step = faStep;
}

private OPatchStepAdapter()
{
   //Hide default constructor
}

public OPatchFAStep getStep(){
   return step;
}

public void setStepDescription(String desc) {
   stepDescription = desc;
}

public String getStepDescription() {
   return stepDescription;
}

public void setErrorMessage(String msg) {
   errorMsg = msg;
}

public String getErrorMessage() {
   return errorMsg;
}

public void setSuccess(boolean suc) {
   isSuccess = suc;
   // Only a failure updates the global error code; calling setSuccess(true) later does not reset
   // it.
   if(suc == false){
      int errorCode = OPatchFAStepErrorCode.getCmdlineErrorCode(step);
      OPatchStateManagerFactory.getInstance().setErrorCode(errorCode);
   }
}

public boolean isSuccess() {
   return isSuccess;
}

public void setExceptionObject(RuntimeException obj) {
   exceptionObj = obj;
}

public RuntimeException getExceptionObject() {
   return exceptionObj;
}

public String toString()
{
   StringBuffer buff = new StringBuffer("[ Step: ");
   buff.append(step.name());
   buff.append(", Description: ");
   buff.append(getStepDescription());
   buff.append(", Operation Status: ");
   buff.append(isSuccess());
   // The error message and stack trace appear only for failed steps, and the stack trace only when
   // an exception object was stored.
   if(isSuccess() == false)
   {
      buff.append(", Error Message: ");
      buff.append(getErrorMessage());
      if(getExceptionObject() != null)
      {
         buff.append(", Exception Info: ");
         buff.append(Arrays.toString(getExceptionObject().getStackTrace()));
      }
   }
   buff.append("]");
   return buff.toString();
}

public static String getStepString(List<OPatchStepAdapter> steps)
{
   StringBuffer buff = new StringBuffer("Report Steps:");
   // A null or empty list gives the header plus a placeholder line instead of failing.
   if(steps == null || steps.size() == 0)
   {
      buff.append("\n [No execution steps available]");
      return buff.toString();
   }
   else
   {
      buff.append("\n");
      for(int i=0; i<steps.size(); i++)
      {
         OPatchStepAdapter step = steps.get(i);
         // Steps are numbered from 0, so the first entry begins with "[Execution Step 0:".
         buff.append("   [Execution Step " + i + ":\n   " + step.toString());
         if(i != steps.size())
         {
            buff.append("   ]\n");
         }
      }
      return buff.toString();
   }
}

/**
 * This is the string code for the same step, separate from the numeric command-line code that
 * setSuccess sends to the state manager.
 */
public String getOPatchStepErrorCode()
{
    return OPatchFAStepErrorCode.getErrorCode(step);
}
}
