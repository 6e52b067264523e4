// Stand-in for the device maker's UI API (com.nokia.mid.ui), which is not published for the
// build: a canvas that covers the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, whose addCommand and setCommandListener throw IllegalStateException,
 * this stub keeps Canvas's versions.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
