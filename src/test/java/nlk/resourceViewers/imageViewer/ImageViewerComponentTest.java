/*
 * Checks ImageViewerComponent in two ways. One test writes a blank 40 by 30 PNG and puts the
 * viewer in the first tab of a window. It switches to a second tab and back, toggles the fit check
 * box twice and expects the canvas still to hold an image. The other test gives the viewer bytes
 * that are not a PNG and expects the constructor to throw NoImageAvailException. Each Swing change
 * runs on the event thread, with settle between steps.
 */
package nlk.resourceViewers.imageViewer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import com.sun.jimi.core.NoImageAvailException;

import nlk.base.MIMEType;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The image viewer in a window. Needs a display (Xvfb).
 */
public class ImageViewerComponentTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Each empty invokeAndWait returns only after everything queued ahead of it has run, so three
     * of them let the last step's events, and events those post in turn, be handled.
     */
    private static void settle() throws Exception {
        // hiding posts its event; let the queue deliver it
        for (int i = 0; i < 3; i++) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
        }
    }

    @Test
    public void theViewerStillWorksAfterItsTabIsLeftAndShownAgain() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File png = _tmp.newFile("picture.png");
        // A blank image is enough, since the test checks only that an image is still loaded at the
        // end.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        final ImageViewerComponent viewer =
                new ImageViewerComponent(png.toURI().toURL(), new MIMEType("image/png"), null, null);
        final JFrame frame = new JFrame();
        final JTabbedPane tabs = new JTabbedPane();
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    tabs.addTab("image", viewer);
                    tabs.addTab("other", new JPanel());
                    frame.getContentPane().add(tabs);
                    frame.pack();
                    frame.setVisible(true);
                }
            });
            settle();
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // Selecting the other tab hides the viewer; selecting the first tab again
                    // shows it.
                    tabs.setSelectedIndex(1);
                }
            });
            settle();
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    tabs.setSelectedIndex(0);
                }
            });
            settle();
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // The check box is reached by position, as the first child of the viewer's
                    // second child, so a layout change breaks these casts.
                    JCheckBox fit = (JCheckBox) ((JPanel) viewer.getComponent(1)).getComponent(0);
                    // Two clicks leave the box as it was but run its handler twice on a viewer
                    // that has been hidden and shown.
                    fit.doClick();
                    fit.doClick();
                }
            });
            // jCanvas is read directly, since the test shares the viewer's package.
            assertNotNull(viewer.jCanvas.getImage());
        } finally {
            frame.dispose();
        }
    }

    @Test
    public void aPngThatCannotBeReadRaisesNoImageAvail() throws Exception {
        File png = _tmp.newFile("broken.png");
        // Text bytes with no PNG header make the image load fail.
        Files.write(png.toPath(), "not a picture".getBytes("US-ASCII"));
        try {
            new ImageViewerComponent(png.toURI().toURL(), new MIMEType("image/png"), null, null);
            // Reaching this line means the constructor returned a viewer for an unreadable file.
            fail("an image that does not load gives no viewer");
        } catch (NoImageAvailException expected) {
        }
    }
}
