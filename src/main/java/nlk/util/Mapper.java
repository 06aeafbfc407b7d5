package nlk.util;

import java.io.File;

import javax.swing.ImageIcon;

import nlk.base.ExtImageIcon;
import nlk.base.MIMEType;
import nlk.base.ResourceInfo;

//  The Mapper class.  Contains a number of static methods for loading typed
//  information in which we are interested.

//  The actual "mapping" work is done by the other utility classes.
//  Mapper methods "redirect" to the appropriate utility class for the job.

public class Mapper {

  // Methods based on only a resource info ref.  Transparently handles mapping to either a
  // resource folder or a resource item...
  public static ImageIcon getResourceIcon(ResourceInfo resourceInfo) {
    // Handles both folders and items; the icon choice is left to IconMapper.
    return IconMapper.getResourceIcon(resourceInfo);
  }

  public static ExtImageIcon getAssociatedIcon(MIMEType mimeType)                  { return IconMapper.getAssociatedIcon(mimeType);            }
  public static ExtImageIcon getAssociatedIcon(String mimeType)                    { return IconMapper.getAssociatedIcon(mimeType);            }
  public static ExtImageIcon getAssociatedIcon(String majorType, String minorType) { return IconMapper.getAssociatedIcon(majorType, minorType); }

  public static ImageIcon getPlacesIcon() { return IconMapper.getPlacesIcon();       }
  public static ImageIcon getPlacesIcon(String status) {    return IconMapper.getPlacesIcon(status);       }

  // Placeholder description.
  public static String getMIMETypeDescription(MIMEType mimeType) { return "Description"; }
  // Get the MIME type from information about the file.
  public static MIMEType getMIMEType(File file){
	// Uses only the dotted-extension lookup, not getMIMETypeThorough, so a bare-extension fallback
	// is never tried.
	return MIMETypeFileInfoMapper.getMIMEType(file);
  }

  // Get the default file extension for a MIME type.
 public static String getFileExtension(MIMEType mimeType) {
	// Returns "" rather than null when no extension is known.
	return MIMETypeFileInfoMapper.getFileExtension(mimeType);
  }


}
