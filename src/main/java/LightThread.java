/*
 * Loops forever, every 50 ms calling DeviceControl.setLights(0, 100) whenever Strategy.options[1]
 * is true, so the lights keep being re-lit while that option is on. Errors from the call and
 * interrupted sleeps are ignored.
 */
import com.nokia.mid.ui.DeviceControl;

//*** LIGHT THREAD CLASS, keeps the device lights on while enabled
class LightThread extends Thread {

    //------------------------------------------------------------------------------------------
    // constructor
    //------------------------------------------------------------------------------------------
    LightThread(Strategy s) {
    }

    //------------------------------------------------------------------------------------------
    // run
    //------------------------------------------------------------------------------------------
    public void run() {
        for (;;) {
            if (Strategy.options[1]) {
                try {
                    DeviceControl.setLights(0, 100);
                } catch (Exception e) {
                }
            }
            try {
                Thread.sleep(50); // 1/20 sec.
            } catch (Exception e) {
            }
        }
    }
}
