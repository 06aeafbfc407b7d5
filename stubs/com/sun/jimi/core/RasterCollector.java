// Part of the stand-in for the Jimi imaging library: collects what an ImageProducer delivers into
// a BufferedImage for Jimi.createRasterImage.
package com.sun.jimi.core;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Hashtable;

class RasterCollector implements ImageConsumer {

    private BufferedImage _image = null;
    private boolean _failed = false;

    /** The pixels delivered, or null when the producer reported an error. */
    BufferedImage getImage() {
        return _failed ? null : _image;
    }

    public void setDimensions(int width, int height) {
        if (width > 0 && height > 0)
            _image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    }

    public void setProperties(Hashtable props) {
        // properties carry nothing the raster needs
    }

    public void setColorModel(ColorModel model) {
        // each setPixels call brings its own colour model
    }

    public void setHints(int hintflags) {
        // pixels are stored where they belong whatever the delivery order
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) {
        for (int row = 0; row < h; row++)
            for (int col = 0; col < w; col++)
                _image.setRGB(x + col, y + row, model.getRGB(pixels[off + row * scansize + col] & 0xff));
    }

    public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
        for (int row = 0; row < h; row++)
            for (int col = 0; col < w; col++)
                _image.setRGB(x + col, y + row, model.getRGB(pixels[off + row * scansize + col]));
    }

    public void imageComplete(int status) {
        if (status == IMAGEERROR || status == IMAGEABORTED)
            _failed = true;
    }
}
