package core.util;

/**
 * Something that shows the progress of a long operation (usually a CoreProgressDialog) and lets
 * the user abort it. Long operations call the update methods as they go and poll checkAbort.
 */
public interface ProgressReporter
{
   /** True once the user has asked to abort the operation. */
   public boolean checkAbort();

   /** Replaces the main message. */
   public void updateUpperMessage(String msg);

   /** Replaces the detail message under the main one. */
   public void updateLowerMessage(String msg);
}
