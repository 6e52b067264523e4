// Stand-in for the device maker's UI API (com.nokia.mid.ui), which is not published for the
// build: a canvas that covers the whole screen. Canvas already has the FullCn members.
package com.nokia.mid.ui;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas implements FullCn {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
