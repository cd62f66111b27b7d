/*
 * Lets the user edit device options that are written to the "bridge_settings" shared preferences
 * as soon as each control changes, and shows a status line polled from
 * BridgeService.deviceSettingsStatus. onCreate first loads every control from its stored value and
 * only then attaches its listener, so filling in the screen never writes anything back. The
 * refresh runnable reposts itself every 250 ms on the main-thread handler from onStart until
 * onStop removes it. The same handler also carries the debounced slider saves.
 */
package com.example.amapblebridge;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

// Device settings, stored in shared prefs.
public final class SettingsActivity extends Activity {
    /**
     * Assigned in onCreate and read by refresh, which only starts in onStart, so it is never null
     * when polled.
     */
    private TextView deviceStatus;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A null status shows the waiting string instead. The text is set only when it differs, so an
     * unchanged status costs no relayout on each tick.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            String text = BridgeService.deviceSettingsStatus;
            if (text == null) text = getString(R.string.device_settings_waiting);
            if (!TextUtils.equals(deviceStatus.getText(), text)) deviceStatus.setText(text);
            // Reposting is what keeps the loop alive; onStop's removeCallbacks is the only thing
            // that ends it.
            handler.postDelayed(this, 250);
        }
    };

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        setContentView(R.layout.activity_settings);
        findViewById(R.id.button_back).setOnClickListener(v -> finish());
        deviceStatus = findViewById(R.id.text_buzzer_status);
        // Every control below writes through apply(), which updates the in-memory values at once
        // and persists to disk asynchronously.
        SharedPreferences prefs = getSharedPreferences(BridgeConfig.SETTINGS, MODE_PRIVATE);

        // Buzzer: on/off switch + volume slider.
        bindSwitch(prefs, R.id.switch_buzzer,
                BridgeConfig.BUZZER_ENABLED, true);
        // Both sliders share bindLevel, so volume and brightness each get a 0–100 range and
        // debounced saving under their own key.
        bindLevel(prefs, R.id.volume_level,
                R.id.volume_label, BridgeConfig.BUZZER_VOLUME, "蜂鸣器音量");
        bindLevel(prefs, R.id.brightness_level,
                R.id.brightness_label, BridgeConfig.DISPLAY_BRIGHTNESS, "数码管亮度");
        bindSwitch(prefs, R.id.switch_ten_second_beep,
                BridgeConfig.TEN_SECOND_BEEP, false);
        bindSwitch(prefs, R.id.switch_mirror_display,
                BridgeConfig.MIRROR_DISPLAY, false);

        // Display: direct-drive vs shift register. Mirror is greyed out in
        // direct mode and comes back when switching to the shift register.
        Switch mirror = findViewById(R.id.switch_mirror_display);
        RadioGroup displayType = findViewById(R.id.display_type);
        // With no stored value this is false, so the shift-register option is selected and mirror
        // starts enabled.
        boolean direct = prefs.getBoolean(BridgeConfig.DIRECT_DISPLAY, false);
        // Checked before the listener is attached, so restoring the saved choice is not written
        // back.
        displayType.check(direct ? R.id.display_direct : R.id.display_shift_register);
        mirror.setEnabled(!direct);
        displayType.setOnCheckedChangeListener((group, checkedId) -> {
            // Ignores any other id, including the -1 that RadioGroup reports when its selection is
            // cleared, so clearing never overwrites the stored choice.
            if (checkedId != R.id.display_direct && checkedId != R.id.display_shift_register) {
                return;
            }
            boolean directDisplay = checkedId == R.id.display_direct;
            prefs.edit().putBoolean(BridgeConfig.DIRECT_DISPLAY, directDisplay).apply();
            // Only the switch's enabled state changes; its stored "mirror_display" value is left
            // as is, so it comes back unchanged when the shift register is chosen again.
            mirror.setEnabled(!directDisplay);
        });

        bindSwitch(prefs, R.id.switch_auto_start,
                BridgeConfig.AUTO_START, false);

        RadioGroup wiring = findViewById(R.id.led_wiring);
        // A stored true selects wiring_3v3, while false or absent selects wiring_gnd; the listener
        // below writes the same mapping back.
        wiring.check(prefs.getBoolean(BridgeConfig.COMMON_ANODE, false)
                ? R.id.wiring_3v3 : R.id.wiring_gnd);
        wiring.setOnCheckedChangeListener((group, checkedId) -> {
            // The same guard as the display group: -1 or unknown ids leave "common_anode"
            // untouched.
            if (checkedId != R.id.wiring_3v3 && checkedId != R.id.wiring_gnd) return;
            prefs.edit().putBoolean(
                    BridgeConfig.COMMON_ANODE,
                    checkedId == R.id.wiring_3v3).apply();
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs the first poll now rather than 250 ms later; run() then schedules the following
        // ones itself.
        refresh.run();
    }

    @Override
    protected void onStop() {
        // Only the poll loop is removed here. A debounced slider save that is already posted still
        // runs after stop.
        handler.removeCallbacks(refresh);
        super.onStop();
    }

    /**
     * The slider's initial value comes from BridgeConfig.level, the label shows the name followed
     * by the percentage, and the int preference is written after a delay or on release.
     */
    private void bindLevel(
            SharedPreferences prefs, int sliderId, int labelId,
            String key, String label) {
        SeekBar slider = findViewById(sliderId);
        TextView text = findViewById(labelId);
        slider.setMax(BridgeConfig.MAX_LEVEL);
        // Keyboard and D-pad presses move the slider in steps of 5, so 20 steps cover the 0–100
        // range.
        slider.setKeyProgressIncrement(5);
        slider.setProgress(BridgeConfig.level(prefs, key));
        text.setText(label + " " + slider.getProgress() + "%");
        // Reads the slider when it runs, not when it is posted, so a delayed save stores the
        // latest position.
        Runnable save = () -> prefs.edit().putInt(key, slider.getProgress()).apply();
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean user) {
                text.setText(label + " " + progress + "%");
                // Only user changes schedule a save; programmatic changes just update the label.
                // Each change cancels the pending save and reposts it, so a drag from 20 to 60
                // writes once, 250 ms after the last movement, instead of 40 times.
                if (user) {
                    handler.removeCallbacks(save);
                    handler.postDelayed(save, 250);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            // Releasing the thumb drops the pending delayed save and writes immediately, so the
            // final position is stored without waiting.
            @Override public void onStopTrackingTouch(SeekBar s) {
                handler.removeCallbacks(save);
                save.run();
            }
        });
    }

    /**
     * The fallback is used only when the key has never been stored. The listener is attached after
     * setChecked, so loading the value does not write it back.
     */
    private void bindSwitch(SharedPreferences prefs, int id, String key, boolean fallback) {
        Switch control = findViewById(id);
        control.setChecked(prefs.getBoolean(key, fallback));
        control.setOnCheckedChangeListener((view, checked) ->
                prefs.edit().putBoolean(key, checked).apply());
    }
}
