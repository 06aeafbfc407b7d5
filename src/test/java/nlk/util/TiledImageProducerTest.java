/*
 * Renders a 15×20 component through a TiledImageProducer in 10×10 tiles. The consumer copies each
 * tile's int pixels into one full-size array, and the test checks that the painted top stays black
 * while every pixel of the unpainted bottom rows is white, including the 5-wide right-hand tiles.
 */
package nlk.util;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Hashtable;

import org.junit.Test;

/**
 * A component rendered tile by tile.
 */
public class TiledImageProducerTest
{
	@Test
	public void whatTheSourceLeavesUnpaintedIsWhiteInEveryTile()
	{
		// 15 x 20 in 10 x 10 tiles: the first row is painted black, the second not at all
		Component source = new Component() {
			public void paint(Graphics g)
			{
				g.setColor(Color.black);
				g.fillRect(0, 0, 15, 10);
			}
		};
		source.setSize(15, 20);
		// Pixels are row-major with index y * 15 + x.
		final int[] pixels = new int[15 * 20];
		new TiledImageProducer(source, 10, 10).startProduction(new ImageConsumer() {
			public void setPixels(int x, int y, int w, int h, ColorModel model, int[] px, int off, int scan)
			{
				// Each tile row is copied using the tile's offset and scan width; the tile at
				// (10,10), 5 wide, starts at index 10 * 15 + 10 = 160.
				for (int j = 0; j < h; j++)
					for (int i = 0; i < w; i++)
						pixels[(y + j) * 15 + x + i] = px[off + j * scan + i];
			}
			// Only the int form is recorded, so pixels delivered as bytes would leave zeros in the
			// array.
			public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] px, int off, int scan)
			{
			}
			public void setDimensions(int width, int height)
			{
			}
			public void setProperties(Hashtable props)
			{
			}
			public void setColorModel(ColorModel model)
			{
			}
			public void setHints(int hints)
			{
			}
			public void imageComplete(int status)
			{
			}
		});
		assertEquals(Color.black.getRGB(), pixels[0]);
		// Index 150 is the first pixel of row 10, the start of the second tile row; the message
		// turns an index such as 163 into "pixel 13,10".
		for (int i = 15 * 10; i < pixels.length; i++)
			assertEquals("pixel " + (i % 15) + "," + (i / 15), Color.white.getRGB(), pixels[i]);
	}
}
