package nlk.util;

import java.io.InputStream;

import nlk.base.ExtImageIcon;

/**
 * Where the MIME type mappings come from: the mappings file (read by IconMapper.load and
 * MIMETypeFileInfoMapper.load) and the icons and thumbnails it names.
 * @see nlk.util.JarMappingsLoader
 */
public interface MappingsLoader
{
    /**
     * Returns the icon of the given name, or null when it cannot be loaded.
     */
    public ExtImageIcon getIcon(String iconName);

    /**
     * Returns the thumbnail of the given name, or null when it cannot be loaded.
     */
    public ExtImageIcon getThumbnail(String thumbnailName);

    /**
     * Opens the mappings file; null when it cannot be found.
     */
    public InputStream getInputStream();

    /**
     * Changes the name of the mappings file read by getInputStream.
     */
    public void setSettingsFilename(String fileName);
}
