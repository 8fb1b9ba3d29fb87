/*
 * Runs the game loop on a full-screen canvas in one of two ways, chosen by bit 0x1000 of mode. In
 * real-time mode, the thread started by start repeatedly ticks the Strategy and paints it at once.
 * It turns each frame's duration into a time scale for the game and paces itself to at least 50 ms
 * per pass until running is cleared, and keys go straight to the game. Otherwise the thread waits
 * for a key release or for waitTime, passes mode | 0x400 to handleCommand once, and ends.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {

    //------------------------------------------------------------------------------------------
    // class variables
    //------------------------------------------------------------------------------------------
    private Strategy game;
    /**
     * Milliseconds passed to wait in the non-real-time mode; by Java's Object.wait rules, 0 waits
     * with no timeout.
     */
    private int waitTime;
    private int mode;
    /**
     * Checked only at the end of each real-time pass, so clearing it stops the loop after the
     * current pass finishes.
     */
    public boolean running;
    /**
     * When false, the real-time loop still paces and checks running but neither ticks nor paints.
     */
    public boolean updating;
    private long frameTime;
    /**
     * Starts at 0, so the first pass never sleeps.
     */
    private long lastTime;

    //------------------------------------------------------------------------------------------
    // init game
    //------------------------------------------------------------------------------------------
    public GameCanvas(Strategy g, int t, int m) {
        game = g;
        waitTime = t;
        mode = m;
    }

    //------------------------------------------------------------------------------------------
    // start the canvas thread
    //------------------------------------------------------------------------------------------
    public void start(boolean r, boolean u) {
        running = r;
        updating = u;
        Thread t = new Thread(this);
        t.start();
    }

    //------------------------------------------------------------------------------------------
    // call of the screen paint, (through repaint())
    //------------------------------------------------------------------------------------------
    protected void paint(Graphics arg) {
        game.drawScreen(arg);
    }

    //------------------------------------------------------------------------------------------
    // key actions, 0x1000 in mode = real-time
    //------------------------------------------------------------------------------------------
    protected void keyPressed(int keyCode) {
        if ((mode & 0x1000) != 0) {
            game.onKey(keyCode);
        }
    }

    protected void keyRepeated(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
        if ((mode & 0x1000) != 0) {
            game.onKeyRelease(keyCode);
        } else {
            // Mode becomes 4 and the waiting thread is woken, so handleCommand receives 4 | 0x400
            // instead of the timeout mode.
            mode = 4;
            synchronized (this) {
                notifyAll();
            }
        }
    }

    //------------------------------------------------------------------------------------------
    // canvas game loop
    //------------------------------------------------------------------------------------------
    public void run() {
        if ((mode & 0x1000) != 0) {
            for (;;) {
                if (updating) {
                    long startTime = System.currentTimeMillis();
                    game.tick();
                    repaint();
                    serviceRepaints(); // paints the canvas now

                    // abs keeps the duration non-negative if the clock steps backwards.
                    frameTime = Math.abs(System.currentTimeMillis() - startTime);
                    // frame time relative to 50 ms in 16.16 fixed point, kept between 1 and 4
                    int scale = ((int) frameTime << 16) / 50;
                    // Example: a 120 ms frame gives (120 << 16) / 50 = 157286, about 2.4; a 30 ms
                    // frame gives less than 65536 and is raised to 1.0.
                    if (scale < 65536) {
                        scale = 65536;
                    } else if (scale > (4 << 16)) {
                        scale = (4 << 16);
                    }
                    game.timeScale = scale;
                }
                long now = System.currentTimeMillis();
                // Sleeps out the rest of 50 ms since the previous pass ended; for example, 20 ms
                // elapsed sleeps 30.
                if (now - lastTime < 50) {
                    try {
                        Thread.sleep(50 - (now - lastTime));
                    } catch (Exception e) {
                    }
                }
                lastTime = System.currentTimeMillis();
                if (!running) {
                    break;
                }
            }
        } else { // wait for a key release or the timeout, then pass the event on
            synchronized (this) {
                try {
                    // keyReleased notifies on this same monitor, cutting the wait short after
                    // setting mode to 4; on timeout, mode is unchanged.
                    wait(waitTime); //thread will sleep
                } catch (Exception e) {
                }
            }
            // Runs once per start; the thread then ends, so waiting again needs another start
            // call.
            game.handleCommand(mode | 0x400, false);
        }
    }

    public void hideNotify() {
        // Hiding the canvas switches the game into message mode.
        game.messageMode = true;
    }

    public void showNotify() {
    }
}
