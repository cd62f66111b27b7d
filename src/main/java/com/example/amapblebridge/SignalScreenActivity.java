/*
 * Shows a FULLSCREEN-size SignalPanel in an immersive window that keeps the screen on, repainting
 * it every 250 ms while the activity is started. onStart acquires LiveSignals, tells
 * OverlayService that the fullscreen view is visible and starts the loop. onStop undoes these in
 * reverse order, so every acquire is matched by a release.
 */
package com.example.amapblebridge;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

// Full-screen live view of the LiveSignals data.
public final class SignalScreenActivity extends Activity {
    private SignalPanel panel;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            // render() is cheap when nothing changed, and a 250 ms tick shows each new countdown
            // second within a quarter second.
            panel.render();
            handler.postDelayed(this, 250);
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Scrollable so the exit button stays reachable when the panel
        // is taller than the screen.
        ScrollView scroller = new ScrollView(this);
        // Stretches the content to the viewport, so the root's centre gravity centres the panel
        // when it is shorter than the screen.
        scroller.setFillViewport(true);
        scroller.setBackgroundColor(0xff101a2d);
        LinearLayout root = new LinearLayout(this);
        // The same 24 dp value also serves as the button's top margin below.
        int padding = SignalPanel.dp(this, 24);
        root.setPadding(padding, padding, padding, padding);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        panel = new SignalPanel(this, SignalPanel.Size.FULLSCREEN);
        root.addView(panel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        Button close = new Button(this);
        close.setText("退出全屏");
        close.setTextColor(Color.WHITE);
        close.setBackgroundTintList(ColorStateList.valueOf(0xff34496c));
        close.setOnClickListener(view -> finish());
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        closeParams.topMargin = padding;
        root.addView(close, closeParams);
        scroller.addView(root);
        setContentView(scroller);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LiveSignals.acquire(this);
        OverlayService.setFullScreenVisible(true);
        // Renders immediately after acquiring, and the runnable then reposts itself.
        refresh.run();
    }

    @Override
    protected void onStop() {
        // The loop is stopped before the release, so no render runs after LiveSignals is released.
        handler.removeCallbacks(refresh);
        OverlayService.setFullScreenVisible(false);
        LiveSignals.release(this);
        super.onStop();
    }
}
