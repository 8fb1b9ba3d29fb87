// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a MIDP 2.0 Canvas shown in
// full-screen mode, so the game paints the whole display and gets the soft keys as key codes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    //------------------------------------------------------------------------------------------
    // full-screen canvas
    //------------------------------------------------------------------------------------------
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
