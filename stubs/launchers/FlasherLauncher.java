/*
 * Start of the flasher under Robolectric (not part of the app): grants its install-time boot
 * permission, starts the flasher's launcher activity from the manifest and prints its screen.
 */
import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlasherLauncher {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.RECEIVE_BOOT_COMPLETED");
        Screens.launch(app, "amap.trafficlight.flasher.MainActivity", "flasher");
    }
}
