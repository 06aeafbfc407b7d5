// Stand-in for the Jimi imaging library's JPEG options (com.sun.jimi.core.options.JPGOptions),
// written from its callers in this project.
package com.sun.jimi.core.options;

public class JPGOptions extends FormatOptionSet {

    /** 1 (smallest file) to 100 (best image). */
    private int _quality = 75;

    public void setQuality(int quality) {
        _quality = quality;
    }

    public int getQuality() {
        return _quality;
    }
}
