/*
 * Start of the flasher under Robolectric (not part of the app): grants its install-time boot
 * permission, starts the flasher's launcher activity from the manifest and prints its screen.
 */
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, "amap.trafficlight.flasher.MainActivity");
        ResolveInfo entry = app.getPackageManager().resolveActivity(launch, 0);
        Activity activity = Robolectric.buildActivity(
                Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get();
        Screens.show(activity, "flasher");
    }
}
