package nlk.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An ImageProducer which renders a Component tile by tile.
 */
public class TiledImageProducer implements ImageProducer {
    /**
     * Creates an ImageProducer which uses the Component as a tiled image generator.
     * @param source Component with a paint method which will be invoked by this TiledImageProducer.
     */
    public TiledImageProducer( Component source ) {
        _source = source;
    }

    /**
     * Creates an ImageProducer which uses the Component as a tiled image generator.
     * @param source Component with a paint method which will be invoked by this TiledImageProducer.
     * @param tileWidth Width in pixels of the tiles' dimensions.
     * @param tileHeight Height in pixels of the tiles' dimensions.
     */
    public TiledImageProducer( Component source, int tileWidth, int tileHeight ) {
        _source = source;
        _dTile.width = tileWidth;
        _dTile.height = tileHeight;
    }

    protected Vector _vICs = new Vector( 1 );
    protected Component _source;
    /**
     * Default tiles are 1024 x 1024 pixels. One buffer and one int array of this size are reused
     * for every tile, so a tile costs about 4 MB of pixels (1024*1024 ints) however large the
     * source is.
     */
    protected Dimension _dTile = new Dimension( 1024, 1024 );

    /* (non-Javadoc)
     * @see java.awt.image.ImageProducer#addConsumer(java.awt.image.ImageConsumer)
     */
    @Override
    public void addConsumer( ImageConsumer ic ) {
        // A consumer that is already registered is not added again, so it never receives each tile
        // twice.
        if ( !_vICs.contains( ic ) )
            _vICs.add( ic );
    }

    /* (non-Javadoc)
     * @see java.awt.image.ImageProducer#isConsumer(java.awt.image.ImageConsumer)
     */
    @Override
    public boolean isConsumer( ImageConsumer ic ) {
        return _vICs.contains( ic );
    }

    /* (non-Javadoc)
     * @see java.awt.image.ImageProducer#removeConsumer(java.awt.image.ImageConsumer)
     */
    @Override
    public void removeConsumer( ImageConsumer ic ) {
        _vICs.remove( ic );
    }

    /* (non-Javadoc)
     * @see java.awt.image.ImageProducer#startProduction(java.awt.image.ImageConsumer)
     */
    @Override
    public void startProduction( ImageConsumer ic ) {
        // The requesting consumer is registered first, so it and every other registered consumer
        // all receive the same full production run.
        addConsumer( ic );
        Dimension d = _source.getSize();
        ColorModel cm = ColorModel.getRGBdefault();
        // Every consumer gets the colour model, size and hints before any pixels arrive. The size
        // is taken once, so later tiles follow it even if the source is resized meanwhile.
        Enumeration en = _vICs.elements();
        while ( en.hasMoreElements() ) {
            ImageConsumer tic = ( ImageConsumer ) en.nextElement();
            tic.setColorModel( cm );
            tic.setDimensions( d.width, d.height );
            tic.setHints( ImageConsumer.SINGLEFRAME | ImageConsumer.TOPDOWNLEFTRIGHT );
        }
        try {
            // The buffer is allocated per run. A very large tile size can throw OutOfMemoryError
            // here, which is reported to consumers as IMAGEERROR below.
            BufferedImage bi = new BufferedImage( _dTile.width, _dTile.height, BufferedImage.TYPE_INT_RGB );
            Graphics g = bi.createGraphics();
            // The array is sized for a full tile. Edge tiles fill only the first width*height
            // entries.
            int[] rgbArray = new int[_dTile.width * _dTile.height];
            // A source of zero width or height skips the loops, and consumers get STATICIMAGEDONE
            // with no pixels.
            for ( int y = 0; y < d.height; y += _dTile.height ) {
                // The last row of tiles may be cut short
                int height = y + _dTile.height > d.height ? d.height - y : _dTile.height;
                for ( int x = 0; x < d.width; x += _dTile.width ) {
                    // The right-hand column is narrowed to what is left. For example, a width of
                    // 2500 with 1024-wide tiles gives widths 1024, 1024 and 452.
                    int width = x + _dTile.width > d.width ? d.width - x : _dTile.width;
                    // The buffer is reused, so it is cleared to white first. Otherwise pixels from
                    // the previous tile would show wherever the source paints nothing. The clip is
                    // set before the fill, so a narrower previous tile's clip does not limit it.
                    g.setClip( 0, 0, width, height );
                    g.setColor( Color.white );
                    g.fillRect( 0, 0, width, height );
                    // Shifting by (-x, -y) makes the source's point (x, y) land at the buffer
                    // origin. Translating back afterwards restores the origin for the next tile.
                    g.translate( -x, -y );
                    _source.paint( g );
                    g.translate( x, y );
                    // The scan width equals the tile width, so rows are packed tightly. This
                    // matches the offset 0 and scansize width passed to setPixels.
                    bi.getRGB( 0, 0, width, height, rgbArray, 0, width );
                    // Pixels go to every registered consumer, not only the one that asked.
                    en = _vICs.elements();
                    while ( en.hasMoreElements() ) {
                        ImageConsumer tic = ( ImageConsumer ) en.nextElement();
                        if ( tic != null ) {
                            tic.setPixels( x, y, width, height, cm, rgbArray, 0, width );
                            // We don't bother with abort or error checking, anyway
                        }
                    }
                }
            }
            en = _vICs.elements();
            while ( en.hasMoreElements() ) {
                ImageConsumer tic = ( ImageConsumer ) en.nextElement();
                if ( tic != null ) {
                    tic.imageComplete( ImageConsumer.STATICIMAGEDONE );
                }
            }
        } catch ( OutOfMemoryError err ) {
            // Running out of memory is reported to consumers rather than propagated to the caller.
            en = _vICs.elements();
            while ( en.hasMoreElements() ) {
                ImageConsumer tic = ( ImageConsumer ) en.nextElement();
                if ( tic != null ) {
                    tic.imageComplete( ImageConsumer.IMAGEERROR );
                }
            }
        } catch ( Exception xcp ) {
            // Any other exception is printed and also ends the image with IMAGEERROR.
            xcp.printStackTrace();
            en = _vICs.elements();
            while ( en.hasMoreElements() ) {
                ImageConsumer tic = ( ImageConsumer ) en.nextElement();
                if ( tic != null ) {
                    tic.imageComplete( ImageConsumer.IMAGEERROR );
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see java.awt.image.ImageProducer#requestTopDownLeftRightResend(java.awt.image.ImageConsumer)
     */
    @Override
    public void requestTopDownLeftRightResend( ImageConsumer ic ) {
        // Regenerate the image from top to bottom, starting left to right
        startProduction( ic );
    }
}
