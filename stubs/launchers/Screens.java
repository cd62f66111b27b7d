/*
 * Start helper for the launchers (not part of the app): prints the texts an activity's screen
 * shows and writes a PNG of it under target/, drawn by Robolectric's native graphics.
 */
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;

final class Screens {
    private Screens() {}

    /** Resolves the launcher entry of the given activity from the manifest and starts it. */
    static void launch(Context app, String activityName, String name) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, activityName);
        ResolveInfo entry = app.getPackageManager().resolveActivity(launch, 0);
        show(org.robolectric.Robolectric.buildActivity(
                Class.forName(entry.activityInfo.name).asSubclass(Activity.class), launch)
                .setup().get(), name);
    }

    static void show(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getTitle() + " ===");
        print(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(),
                Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/" + name + ".png");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof android.widget.Button ? "[" + ((TextView) view).getText() + "]"
                    : ((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) print(group.getChildAt(index));
        }
    }
}
