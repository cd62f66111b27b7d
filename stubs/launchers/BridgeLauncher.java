/*
 * Start of the bridge under Robolectric (not part of the app): grants the runtime permissions as a
 * user accepting the dialogs would, puts the BLE light box stand-in in range, starts the
 * manifest's launcher activity and prints its screen.
 */
import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import lightbox.LightBox;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BridgeLauncher {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.POST_NOTIFICATIONS",
                "android.permission.RECEIVE_BOOT_COMPLETED");
        new LightBox().attach(app);
        Screens.launch(app, "com.example.amapblebridge.MainActivity", "bridge");
    }
}
