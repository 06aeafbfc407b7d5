// Stand-in for the Jimi imaging library's image writer (com.sun.jimi.core.JimiWriter), written from
// its callers in this project. The file is written through javax.imageio.
package com.sun.jimi.core;

import com.sun.jimi.core.options.FormatOptionSet;
import com.sun.jimi.core.options.JPGOptions;
import com.sun.jimi.core.raster.JimiRasterImage;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JimiWriter {

    private final String _format;
    private Image _source = null;
    private FormatOptionSet _options = null;

    /** Made by Jimi.createJimiWriter; format is the file extension ("jpg", "png", ...). */
    JimiWriter(String format) {
        _format = format;
    }

    public void setSource(Image source) {
        _source = source;
    }

    public void setSource(JimiRasterImage source) {
        _source = source.getImage();
    }

    public void setOptions(FormatOptionSet options) {
        _options = options;
    }

    /** Writes the source image to fileName in this writer's format. */
    public void putImage(String fileName) throws IOException {
        if (_source == null)
            throw new IOException("No image source set for " + fileName);
        boolean jpeg = _format.equals("jpg") || _format.equals("jpeg");
        BufferedImage bi = toBufferedImage(_source, jpeg);

        Iterator writers = ImageIO.getImageWritersBySuffix(_format);
        if (!writers.hasNext())
            throw new IOException("No image writer for " + _format);
        ImageWriter writer = (ImageWriter) writers.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (jpeg && _options instanceof JPGOptions) {
            // quality 1..100 maps onto the compression quality 0.01..1.0
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(((JPGOptions) _options).getQuality() / 100f);
        }
        File file = new File(fileName);
        if (file.exists())
            file.delete();
        ImageOutputStream ios = ImageIO.createImageOutputStream(file);
        if (ios == null)
            throw new IOException("Cannot write " + fileName);
        try {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(bi, null, null), param);
        } finally {
            writer.dispose();
            ios.close();
        }
    }

    /** JPEG has no alpha channel, so images for it are drawn onto an opaque RGB image. */
    private static BufferedImage toBufferedImage(Image img, boolean opaque) throws IOException {
        if (img instanceof BufferedImage && (!opaque || !((BufferedImage) img).getColorModel().hasAlpha()))
            return (BufferedImage) img;
        int w = img.getWidth(null);
        int h = img.getHeight(null);
        if (w <= 0 || h <= 0)
            throw new IOException("The image source is not loaded");
        BufferedImage bi = new BufferedImage(w, h, opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bi.createGraphics();
        g.drawImage(img, 0, 0, java.awt.Color.white, null);
        g.dispose();
        return bi;
    }
}
