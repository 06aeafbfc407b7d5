package nlk.util;

import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.VMMControl;
import com.sun.jimi.core.options.FormatOptionSet;
import com.sun.jimi.core.options.JPGOptions;
import com.sun.jimi.core.raster.JimiRasterImage;

import java.awt.Component;
import java.awt.image.ImageProducer;
import java.io.File;

/**
 * Saves a component to an image file, rendering it in tiles.
 */

public class ComponentToImageFile
{
    /**
     * @param dir The directory where the memory buffer will be stored on disk.
     * @param threshold The maximum amount of memory to use before using the disk.
     */
    public static void setVMMControls( File dir, int threshold )
    {
        // These settings are global to Jimi and affect every image it creates later, not just
        // those saved here.
        VMMControl.setDirectory( dir );
        VMMControl.setVMMThreshold( threshold );
        Jimi.setDefaultFlags( 10 );
    }

    /**
       @param   source The source component.
       @param   fileName The path to the desired output file.
       @param   jpgQuality The desired image quality in the range 1-100. If zero, no JPG options are set.
       @throws  Exception If an error occurred.
      */
    public static void save( Component source, String fileName, int jpgQuality ) throws Exception
    {
        try
        {
            // Create a new Jimi writer for the specified file, using the specified write options.
            JimiWriter jw = Jimi.createJimiWriter( fileName );
            // A quality of 0 or less leaves the writer's default options.
            if ( jpgQuality > 0 )
            {
                FormatOptionSet fo = new JPGOptions();
                ( ( JPGOptions ) fo ).setQuality( jpgQuality );
                jw.setOptions( fo );
            }

            try
            {
                // The component is rendered in 100x100-pixel tiles rather than as one whole image.
                ImageProducer ip = new TiledImageProducer( source, 100, 100 );
                JimiRasterImage jri = Jimi.createRasterImage( ip, 8 );
                jw.setSource( jri );

                jw.putImage( fileName );
            } catch ( Exception xcp2 )
            {
System.out.println( "***>>> Had an error generating the image with VIRTUAL_MEMORY. NOT Trying In_Memory." );
System.out.println( "***>>>    " + xcp2.getClass().getName() + ": " + xcp2.getMessage() );
                // Rethrown after logging, and the outer catch rethrows as well, so callers receive
                // the original exception.
                throw xcp2;
            }
        } catch ( Exception xcp )
        {
            throw xcp;
        }
    }
}
