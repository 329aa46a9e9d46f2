// Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no package registry
// serves: a Canvas that asks the host for the full screen, with only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
