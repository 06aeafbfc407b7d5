// Stand-in for the Jimi imaging library's virtual-memory settings (com.sun.jimi.core.VMMControl),
// written from its callers in this project: the directory becomes javax.imageio's disk cache.
package com.sun.jimi.core;

import java.io.File;
import javax.imageio.ImageIO;

public class VMMControl {

    private static int _threshold = 0;

    /** Image streams are cached in dir instead of in memory. */
    public static void setDirectory(File dir) {
        ImageIO.setUseCache(true);
        ImageIO.setCacheDirectory(dir);
    }

    /** The memory, in bytes, to use before the disk. */
    public static void setVMMThreshold(int threshold) {
        _threshold = threshold;
    }

    public static int getVMMThreshold() {
        return _threshold;
    }
}
