package nlk.util;

import core.exception.ImageNotFoundXcp;
import core.util.ImageLoader;

import java.io.InputStream;

import nlk.base.ExtImageIcon;

/**
 * The Mappings Loader , when it is in a jar file.
 * @see nlk.util.MappingsLoader
 */
public class JarMappingsLoader implements MappingsLoader 
{
	/**
	 * Constructor.
	 * @param fileName The name of the settings resource; must not be null.
	 */
	public JarMappingsLoader (String fileName) 
	{
		// Rejects null at construction so getInputStream always has a name to resolve.
		if (fileName == null) 
		{
			throw new NullPointerException ("file name is null");
		}
		_fileName = fileName;
	}

	/* (non-Javadoc)
	 * @see nlk.util.MappingsLoader#getIcon(java.lang.String)
	 */
	@Override
	public ExtImageIcon getIcon (String iconName) 
	{
		ExtImageIcon icon = null;
		try
		{	byte[] data = ImageLoader.getImageAsByteArray (this, iconName, "icons");
			icon = new ExtImageIcon (data);
		}
		catch (ImageNotFoundXcp xcp)
		{	System.out.println ("JarMappingsLoader::getIcon (" + iconName + ") error could not load " + iconName);
			xcp.printStackTrace ();
		}

		return icon;
	}

	/* (non-Javadoc)
	 * @see nlk.util.MappingsLoader#getThumbnail(java.lang.String)
	 */
	@Override
	public ExtImageIcon getThumbnail (String thumbnailName) 
	{
		ExtImageIcon icon = null;
		try
		{	byte[] data = ImageLoader.getImageAsByteArray (this, thumbnailName, "thumbnails");
			icon = new ExtImageIcon (data);
		}
		catch (ImageNotFoundXcp xcp)
		{	System.out.println ("JarMappingsLoader::getThumbnail (" + thumbnailName + ") error could not load " + thumbnailName);
			xcp.printStackTrace ();
		}

		return icon;
	}

	/* (non-Javadoc)
	 * @see nlk.util.MappingsLoader#getInputStream()
	 */
	@Override
	public InputStream getInputStream () 
	{
		// Resolved relative to this class's package unless the name starts with "/"; null when the
		// resource is absent.
		return getClass().getResourceAsStream (_fileName);
	}

	/**
	 * Changes the name of the settings file; a null name is ignored.
	 * @param fileName The name of the settings file, including the file extension.
	 */
	@Override
	public void setSettingsFilename (String fileName)
	{
		// Null is ignored so _fileName is never null after construction.
		if (fileName == null) 
		{
			return;
		}
		_fileName = fileName;
	}
	
	private String _fileName;
}
