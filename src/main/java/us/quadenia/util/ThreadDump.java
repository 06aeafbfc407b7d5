package us.quadenia.util;

/**
 * Generates a thread dump through a native library.
 * <p>Note that the native library nativethreaddump (libnativethreaddump.so in unix) is necessary in order to
 * call this method. The directory where the library is placed has to be included in the java.library.path,
 * so that the library is loaded when this class is initialized.</p>
 */
   
public class ThreadDump{
	
	/**
	 * Runs once when the class is first used; a failed load is only printed, and calling the
	 * native method afterwards fails then.
	 */
	static
	{
		System.out.println("[ThreadDump] trying to load the native library (nativethreaddump)");
		// An UnsatisfiedLinkError is an Error, not an Exception, so it passes through this catch.
		try
		{
			System.loadLibrary("nativethreaddump");
			System.out.println("[ThreadDump] library loaded successfully");
		}
		catch (Exception ex)
		{
			System.out.println("[ThreadDump] encountered a problem loading the library (nativethreaddump):");
			ex.printStackTrace();
		}
	}
	
	/**
	 * Generates a thread dump, implemented in the native library.
	 */
	public static native void generateThreadDump();
	
	/**
	 * Demo usage of the class
	 */
	public static void main(String args[])
	{
		ThreadDump.generateThreadDump();
	}
}
