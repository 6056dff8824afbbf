/*
 * Starts the app in its host and keeps it serving the control port until stopped (Ctrl-C) or for
 * -Dhost.seconds=N. Run only when asked for (README): its name keeps it out of the normal test run.
 */
package cn.elrolio.poomsaeivr.capture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void serve() {
        Host.setUpDevice();
        ActivityController<MainActivity> controller = Host.start();
        long seconds = Long.getLong("host.seconds", 0);
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        System.out.println("serving http://127.0.0.1:" + MainActivity.PORT + "/status?key=" + controller.get().controlKey()
                + (seconds > 0 ? " for " + seconds + " s" : " until stopped"));
        while (System.currentTimeMillis() < end) {
            Host.idle(100);
        }
        controller.pause().stop().destroy();
    }
}
