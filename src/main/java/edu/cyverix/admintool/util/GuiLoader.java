/*
 * Loads a named class from one jar path with a fresh URLClassLoader and returns a no-argument
 * instance, or null if any step throws. The loader from the latest call is kept for
 * getClassLoader, which returns null before the first call.
 */
package edu.cyverix.admintool.util;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
  Helper that loads a class from a jar file and instantiates it.
*/
public class GuiLoader
{
  URLClassLoader _loader = null;

  public Object getClassInstance(String fileName, String className)
  throws InstantiationException, IllegalAccessException
  {
      try
	  {
		  URL[] jarfile= new URL[1];
		  
		  jarfile[0] = getUrl(fileName);
		  
		  _loader = new URLClassLoader(jarfile);
		  
		  Class myClass = _loader.loadClass(className);
		  
		  // The class needs an accessible no-argument constructor; otherwise the exception is
		  // printed and null is returned.
		  return myClass.newInstance();
	  }
	  catch(Exception e)
	  {
		  e.printStackTrace();
	  }

	  return null;
  }

  public ClassLoader  getClassLoader()
  {
	    return _loader;
  }



  private static URL getUrl(String fileName)
  {
	  try
	  {
	    File file = new File(fileName);

        return file.toURL();
	  }
	  catch(Exception e)
	  {
		  e.printStackTrace();
	  }

	  return null;
  }
}
