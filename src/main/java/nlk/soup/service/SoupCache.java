package nlk.soup.service;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.Resource;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.base.Soup;
import nlk.exception.resio.ResioXcp;
import nlk.exception.soup.SoupXcp;
import nlk.resio.PrivServer;
import nlk.resio.WriteManager;
import nlk.resio.WriteToken;

/**
 * Provides controlled access to the soups stored in NUIP.  SoupCache
 * offers a way to load a soup via a call to getSoup(ObjectId).  If the
 * soup isn't already in memory, this call will attempt to load it from NUIP.
 * The SoupCache will store the soup and all soups loaded in a cache which
 * is a Hashtable.  Subsequent calls to getSoup() with the same ObjectId will
 * return the soup object that is in the cache.  If a soup is updated and
 * needs to be saved to NUIP, saveSoup() can be called to save to NUIP.
 * However, modified soups can also be marked via setSoupModified().  Saves
 * can then be scheduled via timer.  SaveSoupsTask saves any modified soups
 * every minute by default, but this behavior can be changed by altering 
 * SAVE_SOUPS_TIMER_PERIOD.
 */
public class SoupCache
{

	/**
	 * Constructs a SoupCache
	 * @param server An NUIP Server which cannot be null
	 */
	public SoupCache(PrivServer server)
	{
		this(server, DEFAULT_SOUP_CACHE_CAPACITY);
	}


	/**
	 * Constructs a SoupCache.  The given soup cache capacity indicates the 
	 * number of soups that will be stored in the SoupCache.  It the
	 * user tries to load a soup into this full SoupCache, then at least half
	 * of the cells in the cache will be removed (the least recently accessed
	 * soups will be removed).  This is done to avoid constantly having to 
	 * remove one soup as another is added.
	 * @param server An NUIP Server which cannot be null
	 * @param capacity the initial capacity of the SoupCache
	 */
	public SoupCache(PrivServer server, int capacity)
	{
		// A negative capacity falls back to the default of 1; zero is kept and turns caching off,
		// because storeSoupInCache then stores nothing.
		if (server == null)
			throw new NullPointerException("server");

		_server = server;	// store server
		if (capacity < 0)
			_soupCacheCapacity = DEFAULT_SOUP_CACHE_CAPACITY;
		else
			_soupCacheCapacity = capacity;

		// Create soupCache with soupCacheCapacity number of cells.
		_soupCache = new Hashtable(_soupCacheCapacity);

	}


	/**
	 * @return true if the soup is accessible (i.e. hasn't been deleted) 
	 * @param soupResId ObjectId of the soup in NUIP.
	 */
	public boolean isSoupAccessible(ObjectId soupResId)
	{
		// Any exception, including one for a null id, counts as not accessible.
		try
		{
			_server.getResourceInfo(soupResId);
		}
		catch (Exception e)
		{
			return false;
		}

		return true;

	}


	/**
	 * @return the Soup with the given objectId in this SoupCache.	
	 * If there is no such object, then load the object stored in Nuip 
	 * and return it.
	 * @param soupResId ObjectId of the soup in NUIP.
	 */
	public synchronized Soup getSoup(ObjectId soupResId)
	throws SoupXcp
	{
		try
		{
			// Retrieve soup from cache if available.
			CachedSoup cachedSoup = (CachedSoup)_soupCache.get(soupResId);
			// A cache hit refreshes the access time that cleanCache sorts on to find the least
			// recently used soups.
			if (cachedSoup != null)
				cachedSoup.setTimeStamp(System.currentTimeMillis());

			// Read soup from NUIP and cache it.
			else
			{
				ResourceReader resReader = 
					_server.getResourceReader(null, soupResId);
				Resource res  = resReader.readResource();
				// Resource is not a soup.
				if (!(res instanceof Soup))
					throw new SoupXcp(SoupXcp.RESOURCE_RETRIEVED_NOT_SOUP_RESOURCE);

				// Read soup from NUIP.
				cachedSoup = 
					new CachedSoup((Soup)res, System.currentTimeMillis());

				// Cache soup.
				storeSoupInCache(soupResId, cachedSoup);
			}

			// The cached Soup instance itself is returned, so callers edit the shared object and
			// must call setSoupModified for the timer to save it.
			return cachedSoup.getSoup();
		}
		catch (IOException e)
		{
			// Could not read soup from NUIP.
			throw new SoupXcp(SoupXcp.FAILED_TO_RETRIEVE_SOUP, e);
		}
		catch (ResioXcp e)
		{
			throw new SoupXcp(SoupXcp.FAILED_TO_RETRIEVE_SOUP, e);
		}

	} // end getSoup()


    /**
	 * Store this Soup in the Cache so it can be retrieved later with the
	 * getSoup() method for displaying of updating.  The modified soup
	 * can later be saved by calling saveSoup().
	 * @param soupResId ObjectId of the soup in NUIP.
	 * @param soup Soup to be stored in the cache.
     */
	private synchronized void storeSoupInCache(ObjectId soupResId, 
											   CachedSoup soup)
	{
		if (soup == null)
			throw new NullPointerException("soup");

		// Cleaning happens whenever the cache is full or over, since soups that fail to save are
		// kept.
		if (_soupCacheCapacity > 0)
		{
			// Clean the cache if necessary.
			if (_soupCache.size() >= _soupCacheCapacity)
				cleanCache();

			// Add the soup to the cache.
			_soupCache.put(soupResId, soup);
		}

	} // end storeSoupInCache()


	/**
	 * Cleans the cache of least recently accessed soups.
	 * The cache is cleaned of half of the cache plus and extra if the 
	 * cache capacity is odd.
	 */
	private synchronized void cleanCache()
	{
		// Sort the keys of the cache from stalest to least stale soup.
		Vector cacheKeys = new Vector(_soupCache.keySet());
		final Comparator soupComparator = new CachedSoupComparator();
		// Keys are sorted by their soups' timestamps, oldest first, so the first entries removed
		// are the least recently accessed.
		Collections.sort(cacheKeys, new Comparator()
		{
			public int compare(Object key1, Object key2)
			{
				return soupComparator.compare(_soupCache.get(key1),
					_soupCache.get(key2));
			}
		});

		// Remove the stalest soups up to the number of cells that we want
		// to free.
		int numSoupsToRemove = (_soupCacheCapacity+1) / 2;
		for (int i = 0; i < numSoupsToRemove; i++)
		{
			// Modified soups are written out as they are evicted, so pending changes are not lost;
			// if the save fails, the soup stays cached and modified for the timer to retry.
			CachedSoup soup = (CachedSoup) _soupCache.get(cacheKeys.elementAt(i));
			if (!soup.isModified() || 
				saveSoup(soup.getSoup(), (ObjectId) cacheKeys.elementAt(i)))
				_soupCache.remove(cacheKeys.elementAt(i));
		}

	} // end cleanCache()


    /**
	 * Save this Soup in NUIP.
	 * @param soupResId ObjectId of the soup in NUIP.
     */
	public synchronized void saveSoup(ObjectId soupResId)
	{
		CachedSoup cachedSoup = (CachedSoup)_soupCache.get(soupResId);
		if (cachedSoup != null)
		{
			// Only a cached, modified soup is saved; the modified flag is not cleared here, so the
			// timer will write it again.
			if (cachedSoup._isModified) // only save if changes made
			{
				saveSoup(cachedSoup._soup, soupResId);
			}
		}

	} // end saveSoup()


    /**
	 * Save all the modified Soups in this SoupCache in NUIP.  This method is
	 * called automatically by _saveSoupsTimer.
     */
	private synchronized void saveModifiedSoups()
	{
		Enumeration cache = _soupCache.elements();
		while (cache.hasMoreElements())
		{
			// Runs under the cache lock on the timer thread, so getSoup and setSoupModified wait
			// while every save completes.
			CachedSoup cs = (CachedSoup) cache.nextElement();
			if (cs.isModified()) 
			{
				// The key comes from the soup's own resource info, not the cache key; the flag is
				// cleared only when the write succeeds, so a failed soup is tried again next
				// period.
				boolean saved = saveSoup(cs.getSoup(), 
					cs.getSoup().getResourceInfoRef().getResourceId());
				if (saved)
					cs.setModified(false);
			}
		}

	} // end saveModifiedSoups()


	/**
	 * Save this Soup in NUIP.
	 * @param soup soup to be saved.
	 * @param soupResId ObjectId of the soup in NUIP.
	 * @return true if the save was successful, false otherwise.
	 */
	private synchronized boolean saveSoup(Soup soup, ObjectId soupResId)
	{
		try
		{
			// Save soup.
			ResourceInfo ri = _server.getResourceInfo(null, soupResId);
			// Replaces the existing resource's "cmap" part with the soup's serialized bytes.
			WriteToken wt = 
				WriteManager.beginWritingExistingResource(ri, 
					Boolean.valueOf(false));
			WriteManager.writePart(wt, "cmap", SOUP_MIME_TYPE_STR, 
				soup.getBytes());
			WriteManager.doneReplacingResource(wt, new Hashtable());
		}
		catch (ResioXcp xcp)
		{
			// Only ResioXcp is caught and reported as false; any other exception reaches the
			// caller.
			System.out.println("SoupCache::saveModifiedSoups: " + 
				xcp.getErrMsg() + " " + soup.getResourceInfoRef().getResourceName());
			xcp.printStackTrace();
			return false;
		}
		return true;

	} // end saveSoup()


	/**
	 * Sets the Soup objectId's to modified so that the _saveSoupTimer task will
	 * save the soup to NUIP.
	 * @param soupResId ObjectId of the soup in NUIP.
	 */
	public synchronized void setSoupModified(ObjectId soupResId)
	{
		CachedSoup soup = (CachedSoup)_soupCache.get(soupResId);
		if (soup != null)
			soup.setModified(true);

	} // end setSoupModified()


	/**
	 * Start _saveSoupsTimer which saves all modified soups in the Cache in 
	 * NUIP every SAVE_SOUPS_TIMER_PERIOD.
	 */
	public synchronized void startSaveSoupsTimer()
	{
		// Each call makes a new Timer without cancelling an earlier one, and the first save runs
		// one period after the start.
		_saveSoupsTimer = new Timer();
		_saveSoupsTimer.schedule(new SaveSoupsTask(), SAVE_SOUPS_TIMER_PERIOD, 
			SAVE_SOUPS_TIMER_PERIOD);
	}


	/**
	 * Stop _saveSoupsTimer which is started by startSaveSoupTimer().
	 */
	public synchronized void stopSaveSoupsTimer()
	{
		if (_saveSoupsTimer != null)
			_saveSoupsTimer.cancel();
	}


	/**
	 * Soup object to be stored in _soupCache which represents the stored soups.
	 */
	private class CachedSoup
	{

		/**
		 * Constructs a CachedSoup.
		 * @param soup Soup to be stored.
		 * @param timeStamp for keeping track of when this Soup was last
		 * accessed in the cache.
		 */
		public CachedSoup(Soup soup, long timeStamp)
		{
			if (soup == null)
				throw new NullPointerException("soup");

			_soup = soup;	// store soup
			_timeStamp = timeStamp;

			// set to not modified.
			_isModified = false;

		}


		// Accessors

		public Soup getSoup() { return _soup; }

		public long getTimeStamp() { return _timeStamp; }

		public boolean isModified() { return _isModified; }


		// Mutators

		/**
		 * Set timestamp.
		 * @param timeStamp when this soup was last accessed.
		 */
		public void setTimeStamp(long timeStamp)
		{ 
			_timeStamp = timeStamp;
		}
		
		
		/**
		 * Set the _isModified flag to the given value.
		 * @param isModified value to assign to _isModified.
		 */
		public synchronized void setModified(boolean isModified)
		{
			// Synchronized on the CachedSoup, not on the cache; callers here already hold the
			// cache lock.
			if (isModified != _isModified)
				_isModified = isModified; 
		}


		/**
		 * the soup.
		 */
		private Soup _soup;

		/**
		 * timestamp.
		 */
		private long _timeStamp;

		/**
		 * flag indicating that the CachedSoup has been modified and therefore
		 * needs to be saved to NUIP.
		 */
		private boolean _isModified;

	} // end CachedSoup


	/**
	 * Comparator which compares two CachedSoup objects based on
	 * their timestamp.  This Comparator is used to arrange the 
	 * soups in the cache from stalest to least stale.
	 */
	private class CachedSoupComparator implements Comparator
	{
		/**
		 * @param obj1 the first CachedSoup object to be compared.
		 * @param obj2 the second CachedSoup object to be compared.
		 * @return a negative integer, zero, or a positive integer as the 
		 * first argument is less than, equal to, or greater than the 
		 * second.
		 */
		public int compare(Object obj1, Object obj2)
		{
			// Autoboxed to Long so compareTo can order the times; the comparison has no overflow,
			// unlike subtracting the longs.
			Long time1 = ((CachedSoup)obj1).getTimeStamp();
			Long time2 = ((CachedSoup)obj2).getTimeStamp();

			return time1.compareTo(time2);

		} // end compare()

	} // end CachedSoupComparator


	/**
	 * Task which saves all modified soups in the SoupCache to NUIP.
	 */
	private class SaveSoupsTask extends TimerTask
	{
		/**
		 * Save all modified soups in the SoupCache to NUIP.
		 */
		public void run()
		{
			saveModifiedSoups();
		}

	} // end SaveSoupTask


	/**
	 * NUIP Server which Nuip commands are issued to. 				 
	 */
	private PrivServer _server;


	/**
	 * Stores the soups for more efficient access.
	 * ObjectId of the soup are the keys and the data is the Soup
	 */
	private Hashtable _soupCache;


	/**
	 * capacity of the SoupCache.
	 */
	private int _soupCacheCapacity;


	/**
	 * default capacity of the SoupCache: the number of Soups to store.
	 */
	private static int DEFAULT_SOUP_CACHE_CAPACITY = 1;


	/** 
	 * Timer which saves all modified soups every minute.
	 */
	private Timer _saveSoupsTimer;


	/**
	 * interval between saves of all modified soups in the soup cache: 1 minute
	 */
	public static final int SAVE_SOUPS_TIMER_PERIOD = 60*1000;


	/**
	 * Mimetype for a serialized soup object.
	 */
	private static final String SOUP_MIME_TYPE_STR = "x-soup/x-storable";
	

}
