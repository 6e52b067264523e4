// Stand-in for the device maker's UI API (com.hellomoto.fullscreen), which is not published
// for the build: only the members the programs use.
package com.hellomoto.fullscreen;

public interface FullCn {
    void repaint();

    void serviceRepaints();

    int getGameAction(int keyCode);
}
