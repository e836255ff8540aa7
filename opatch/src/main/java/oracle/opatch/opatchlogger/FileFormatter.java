/*
 * Formats log records for a file as a bracketed timestamp and level, padded out to a fixed column,
 * followed by the trimmed message with its continuation lines indented to the same column. When
 * the state manager reports a non-zero state order and the record is SEVERE without a
 * user-requested exit, a prefix naming the current phase goes in front of the detail.
 */
package oracle.opatch.opatchlogger;

import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import oracle.opatch.OPatchACL;
import oracle.opatch.OPatchStateManagerFactory;

public class FileFormatter extends Formatter
{
   /**
    * Indent written after each newline in the message; it is reassigned on every format call.
    */
   private String whiteSpace = "";
   
   public FileFormatter() {
   }

   //Here we are ignoring all the filters and other gracefully handle 
   //the logs based on the levels
   public String format(LogRecord record)
   {
      StringBuffer buff = new StringBuffer("");
      // Records with a null or empty message produce no output at all, not even a header.
      if(null == record.getMessage() || record.getMessage().equals(""))
      {
         return buff.toString();
      }
      Date date = new Date();
      date.setTime(record.getMillis());
      Object arr[] = new Object[1];
      arr[0] = date;

      MessageFormat formatter =
         new MessageFormat("{0,date} {0,time}");

      StringBuffer dateBuff = new StringBuffer();
      formatter.format(arr, dateBuff, null);
      String headStr  = "["+dateBuff.toString()+"] ["+record.getLevel()+"]";
      try{
         whiteSpace = OPatchACL.getSpaceString(this,36);
         // Pads the header so the message starts at column 36 when the header is shorter than
         // that.
         buff.append(headStr + OPatchACL.getSpaceString(this,36 - headStr.length()));
         if (OPatchACL.getStateOrder(this,OPatchStateManagerFactory.getInstance().getCurrentState()) != 0)
        {
           if(record.getLevel().intValue() == Level.SEVERE.intValue() && !OPatchACL.isExitWithUserReq(this))
           {
              buff.append("[ Error during "
                 + OPatchACL.getStateName(this,OPatchStateManagerFactory.getInstance().getCurrentState()) 
                 + " phase ] Detail: ");
             buff.append(whiteSpace);
           }
        }
      }
      catch(IllegalAccessException ex){

      }
      // To make the whitespace are as wide as the headStr length
      String tmpMsg = "" + record.getMessage().trim();
      // If OPatchACL refuses access, the header and phase prefix are skipped without notice, but
      // the trimmed message is still written, with each embedded newline followed by the indent.
      buff.append(tmpMsg.replaceAll("\n", "\n"+whiteSpace)+"\n");
      return buff.toString();
   }
   /**
    * Empty head and tail strings mean the file holds only the formatted records.
    */
   public String getHead(Handler handler) {
      return "";
   }
   public String getTail(Handler handler) {
      return "";
   }
}
