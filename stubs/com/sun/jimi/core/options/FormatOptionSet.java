// Stand-in for the Jimi imaging library's format options (com.sun.jimi.core.options.FormatOptionSet),
// written from its callers in this project: the type a JimiWriter takes its options as.
package com.sun.jimi.core.options;

public abstract class FormatOptionSet {
}
