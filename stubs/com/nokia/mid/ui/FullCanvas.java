/*
 * Stand-in for Nokia UI's FullCanvas, which no registry serves: a MIDP 2.0 Canvas that covers the
 * whole screen, as the game draws for all of it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
