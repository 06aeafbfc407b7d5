// Stand-in for the Jimi imaging library's raster image (com.sun.jimi.core.raster.JimiRasterImage),
// written from its callers in this project: the pixels Jimi.createRasterImage collected.
package com.sun.jimi.core.raster;

import java.awt.image.BufferedImage;

public class JimiRasterImage {

    private final BufferedImage _image;

    public JimiRasterImage(BufferedImage image) {
        _image = image;
    }

    public BufferedImage getImage() {
        return _image;
    }
}
