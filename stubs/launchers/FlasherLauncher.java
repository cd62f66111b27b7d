/*
 * Start of the flasher under Robolectric (not part of the app): grants its install-time boot
 * permission, plugs in the ESP32-C3 stand-in, starts the flasher's launcher activity from the
 * manifest and prints its screen.
 */
import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import esp32.Esp32C3Rom;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Esp32C3Rom.Connection.class)
public class FlasherLauncher {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.RECEIVE_BOOT_COMPLETED");
        new Esp32C3Rom().attach(app, false);
        Screens.launch(app, "amap.trafficlight.flasher.MainActivity", "flasher");
    }
}
