package nlk.base;

import core.util.I18N;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * A list of all available Locales, used for menus and
 * other order lists.
 * <p>
 * The current set of <code>Locale</code>'s is stored in a
 * <code>Vector</code> that is loaded from a cache file or built
 * in the background after <code>init</code> is called.
 */
public class LocaleList 
  {

  private static final String   LOCALE_LIST_CACHE_FILENAME = "locales.cache";

  /**
   * init LocaleList.  Note: this method must be explicitly called before
   * getLocaleList.
   *
   * @param cacheDir cache directory to store vector of Locales
   */
  public synchronized static void init(String cacheDir)
    {
    // Only one call is allowed; a second call throws even if the first one failed to find a cache
    // directory.
    if (_inited)
      {
      throw new IllegalStateException("init() already called.");
      }
      
    File f = new File(cacheDir);
    // A cache directory that cannot be used is only logged; the list is then built each run and
    // never saved.
    if (f.exists() && f.isDirectory() && f.canWrite())
      {
      _cacheDir = cacheDir;
      }
    else
      {
      System.out.println("LocaleList::init: Cannot create cache file: '" + 
        cacheDir + File.separator + LOCALE_LIST_CACHE_FILENAME + "'");
      }

    if (!load())
      {
      // Offload the I18N.getLocaleList call to a separate thread in order to allow
      // this method to return immediately.
      Runnable r = new Runnable() 
        {
        public void run()
          {
          // Written outside _lock, so readers rely on the lock taken around wait and notify to see
          // the value.
          _localeList = I18N.getLocaleList();
          synchronized (_lock) 
            {
            _lock.notifyAll();
            }
          // Saved after waiters are woken so they are not delayed by the file write.
          save();
          }
        };
      _localeListThread = new Thread(r, "LocaleListThread");
      _localeListThread.setDaemon(true);
      _localeListThread.setPriority(Thread.MIN_PRIORITY + 1);
      _localeListThread.start();
      }
    // Set only after the loader thread starts, so getLocaleList cannot see _inited true while
    // _localeListThread is still unset.
    _inited = true;
    }

  /**
   * get LocaleList
   *
   * @return list of Locales
   */ 
  public static Vector getLocaleList()
    {
    if (!_inited)
      {
      throw new IllegalStateException("must call init() first.");
      }
    
    synchronized(_lock) 
      {
      while (_localeList == null)
        {
        // In this case the client is ready for localeList data and it has not
        // yet been created, so block until it's available.
        if (_localeListThread != null && _localeListThread.isAlive()) 
          {
          // A waiting caller raises the loader thread from its low background priority.
          _localeListThread.setPriority(Thread.NORM_PRIORITY);
          }
        try
          {
          _lock.wait();
          }
        catch (InterruptedException iXcp)
          {
          // An interrupt is logged and the wait continues, so this method returns only once the
          // list exists.
          iXcp.printStackTrace();
          }
        }
      }
    return _localeList;
    }

  private static boolean load()
    {
    if (_cacheDir != null)
      {
      File f = new File(_cacheDir + File.separator + LOCALE_LIST_CACHE_FILENAME);
      if (f.exists())
        {
        System.out.println("LocaleList::load: loading Locale list from '" + 
        f.getAbsolutePath() + "'");
        ObjectInputStream ois = null;
        try
          {
          ois = new ObjectInputStream(new FileInputStream(f)); 
          // The cached list is used as read, with no check that it matches the locales now
          // available.
          _localeList = (Vector)ois.readObject(); 
          return true;
          } 
        catch (IOException ioXcp)
          {
          ioXcp.printStackTrace();
          return false;
          } 
        catch (ClassNotFoundException cnfXcp)
          {
          cnfXcp.printStackTrace();
          return false;
          }
        finally
          {
          if (ois != null)
            {
            try
              {
              ois.close();
              }
            catch (IOException e)
              { /* nothing more to do */ }
            }
          }
        }
      }
    return false;
    }

  private static void save()
    {
    if (_cacheDir == null)
      return;

    boolean failed = false;
    ObjectOutputStream oos = null;
    File f = new File(_cacheDir + File.separator + LOCALE_LIST_CACHE_FILENAME);
    System.out.println("LocaleList::save: caching Locale list to '" + f.getAbsolutePath() + "'");
    try 
      {
      oos = new ObjectOutputStream(new FileOutputStream(f)); 
      oos.writeObject(_localeList); 
      } 
    catch (IOException ioXcp)
      {
      ioXcp.printStackTrace();
      failed = true;
      } 
    finally 
      {
      if (oos != null)
        {
        try
          {
          oos.close();
          }
        catch (IOException e)
          { /* already trying to exit, no need to handle this here */ }
        }
      if (failed)
        { // never leave partial file behind.
        // A failed write deletes the file so the next load does not read a partial list.
        f.delete();
        }
      }
    }

  /***************************************************************
   *  Members
   ***************************************************************
   */
  private static boolean	_inited = false;
  private static String		_cacheDir = null;
  private static Object		_lock = new Object();
  private static	Vector		_localeList = null;
  private static	Thread		_localeListThread = null;
  }
