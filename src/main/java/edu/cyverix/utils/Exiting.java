package edu.cyverix.utils;

/**
 * Ends the program after printing why.
 */
public class Exiting
{
    /**
     * Prints msg to standard error and exits the virtual machine with status 1 (most callers give
     * up on an error; the few command line tools that end normally through here say so in msg).
     */
    public static void exitWithMessage(String msg)
    {
        System.err.println(msg);
        // The status is always 1, even for callers that end normally through here.
        System.exit(1);
    }
}
