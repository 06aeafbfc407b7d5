// Stand-in for the Jimi imaging library's entry class (com.sun.jimi.core.Jimi), written from its
// callers in this project. Images are read and written through javax.imageio.
package com.sun.jimi.core;

import com.sun.jimi.core.raster.JimiRasterImage;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.net.URL;
import javax.imageio.ImageIO;

public class Jimi {

    private static int _defaultFlags = 0;

    /** Flags kept for the images created later; javax.imageio needs none of them. */
    public static void setDefaultFlags(int flags) {
        _defaultFlags = flags;
    }

    public static int getDefaultFlags() {
        return _defaultFlags;
    }

    /**
     * A writer for the format named by the file's extension ("map.jpg" writes JPEG).
     * @throws IOException when javax.imageio has no writer for that extension
     */
    public static JimiWriter createJimiWriter(String fileName) throws IOException {
        int dot = fileName.lastIndexOf('.');
        String ext = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase();
        if (!ImageIO.getImageWritersBySuffix(ext).hasNext())
            throw new IOException("No image writer for the file type of " + fileName);
        return new JimiWriter(ext);
    }

    /**
     * Runs the producer to the end and keeps its pixels. The flags are not used.
     * @throws IOException when the producer reports an error or delivers no image
     */
    public static JimiRasterImage createRasterImage(ImageProducer ip, int flags) throws IOException {
        RasterCollector rc = new RasterCollector();
        ip.startProduction(rc);
        ip.removeConsumer(rc);
        BufferedImage bi = rc.getImage();
        if (bi == null)
            throw new IOException("The image producer did not deliver an image");
        return new JimiRasterImage(bi);
    }

    /**
     * Reads the image at url. Where javax.imageio cannot decode it, the toolkit's image is returned;
     * it loads asynchronously and reports a decoding failure to a MediaTracker. The MIME type is not
     * needed to choose the decoder.
     */
    public static Image getImage(URL url, String mimeType) {
        try {
            BufferedImage bi = ImageIO.read(url);
            if (bi != null)
                return bi;
        } catch (IOException xcp) {
            System.out.println("Jimi.getImage: " + xcp);
        }
        return Toolkit.getDefaultToolkit().createImage(url);
    }
}
