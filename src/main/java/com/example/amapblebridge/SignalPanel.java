/*
 * Builds a panel of views in code and repaints it from the static LiveSignals fields: the current
 * light and its countdown, the lane list and the road name. The constructor sizes every view for
 * the requested Size and ends with a first render(). Callers then call render() repeatedly, and it
 * compares each input with the rendered* fields, so renderLights and renderLanes only run when
 * their input moved. The light row holds three boxes. Only the first is shown, except on a
 * fullscreen panel while cruising, where all three show a colour and countdown per direction from
 * the cruise set.
 */
package com.example.amapblebridge;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import amap.traffic.CruiseLights;
import amap.traffic.LaneDirections;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.Map;

// One panel, re-rendered off the LiveSignals snapshot.
//
//   Size.OVERLAY    compact: smaller text, at most four lane lines.
//   Size.PREVIEW    regular size.
//   Size.FULLSCREEN large text; shows all three directions while cruising.
final class SignalPanel extends LinearLayout {
    enum Size { OVERLAY, PREVIEW, FULLSCREEN }

    /**
     * Both flags are false for PREVIEW, which therefore takes the middle value of every size
     * choice below.
     */
    private final boolean compact;
    private final boolean fullScreen;
    private final TextView heading;
    private final LinearLayout row;
    /**
     * Parallel arrays indexed by box; in directional mode indexes 0, 1 and 2 match the DIRECTIONS
     * entries and the cruise set's slots.
     */
    private final TextView[] names = new TextView[3];
    private final TextView[] values = new TextView[3];
    private final TextView[] states = new TextView[3];
    private final TextView singleSignal;
    private final TextView laneHeading;
    private final LinearLayout laneRows;
    private final TextView road;

    /**
     * Inputs of the last repaint. renderedLight and renderedLanes are compared by reference, so a
     * new object with equal contents still triggers a repaint.
     */
    private TrafficLight renderedLight;
    private int renderedAge;
    private boolean renderedCruise;
    private LaneGuidance renderedLanes;

    private static final int INK = 0xfff7f9ff;
    private static final int SECONDARY = 0xffb9c5d9;
    /**
     * Shared sentinel: render picks this exact instance for stale data, and identity comparison
     * with it is how elapsed is forced to 0.
     */
    private static final TrafficLight NO_SIGNAL = TrafficLight.off();

    SignalPanel(Context context, Size size) {
        super(context);
        compact = size == Size.OVERLAY;
        fullScreen = size == Size.FULLSCREEN;
        setOrientation(VERTICAL);
        int pad = dp(context, compact ? 12 : 16);
        setPadding(pad, pad, pad, pad);
        setBackground(surface(context, compact ? 0xf21a273d : 0xff17243a, 24));
        heading = text(context, compact ? 12 : 15, SECONDARY);
        heading.setGravity(Gravity.START);
        addView(heading);

        row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        // Boxes are laid out by their top edges rather than by the text baselines of their
        // differently sized children.
        row.setBaselineAligned(false);
        LayoutParams rowParams = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rowParams.topMargin = dp(context, compact ? 5 : 12);
        addView(row, rowParams);
        for (int i = 0; i < names.length; i++) {
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(VERTICAL);
            box.setGravity(Gravity.CENTER);
            box.setPadding(dp(context, 3), dp(context, 7), dp(context, 3), dp(context, 8));
            box.setBackground(surface(context, 0xff25344d, compact ? 10 : 15));
            // Zero width with weight 1 splits the row equally among visible boxes; GONE boxes take
            // no share, so a lone box 0 fills the row.
            LayoutParams boxParams = new LayoutParams(0, WRAP_CONTENT, 1f);
            if (i != 0) boxParams.setMarginStart(dp(context, compact ? 4 : 8));
            row.addView(box, boxParams);
            names[i] = text(context, compact ? 11 : 14, SECONDARY);
            values[i] = text(context, compact ? 19 : fullScreen ? 76 : 42, INK);
            values[i].setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            // Tabular digits keep every digit the same width, so the countdown does not shift
            // sideways as it ticks.
            values[i].setFontFeatureSettings("tnum");
            // The text shrinks or grows in 1 sp steps to fit its box; for example, a fullscreen
            // value ranges from 20 to 88 sp.
            values[i].setAutoSizeTextTypeUniformWithConfiguration(
                    compact ? 11 : 20, compact ? 22 : fullScreen ? 88 : 48,
                    1, TypedValue.COMPLEX_UNIT_SP);
            values[i].setMaxLines(1);
            box.addView(names[i]);
            // Autosizing needs a fixed height to fit against, so the value view gets an explicit
            // height rather than wrap_content.
            box.addView(values[i],
                    new LayoutParams(MATCH_PARENT, dp(context, compact ? 31 : fullScreen ? 108 : 63)));
            states[i] = text(context, compact ? 11 : 15, INK);
            box.addView(states[i]);
        }

        singleSignal = addDetail(context, compact ? 11 : 14, SECONDARY, 8);
        laneHeading = addDetail(context, compact ? 12 : 16, INK, 12);
        laneHeading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        laneRows = new LinearLayout(context);
        laneRows.setOrientation(VERTICAL);
        addView(laneRows, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        road = addDetail(context, compact ? 12 : 16, SECONDARY, 12);
        if (compact) {
            road.setMaxLines(2);
            road.setEllipsize(TextUtils.TruncateAt.END);
        }
        // The first paint happens here, so the panel shows the waiting or current state before the
        // caller's first tick.
        render();
    }

    // Cheap when nothing changed: only the parts whose inputs moved are
    // redrawn. Callers drive it on their own tick.
    void render() {
        // A monotonic clock, so the age stays correct if the wall clock is changed; receivedAt
        // must be on the same timebase.
        long now = SystemClock.elapsedRealtime();
        long age = now - LiveSignals.receivedAt;
        // Data older than 8 s counts as no signal; for example, data received 9500 ms ago gives
        // NO_SIGNAL.
        TrafficLight light = age < LiveSignals.TIMEOUT_MS ? LiveSignals.light : NO_SIGNAL;
        // Whole seconds since receipt, used to count down locally between updates: 3400 ms gives
        // elapsed 3. It is 0 for the sentinel.
        int elapsed = light == NO_SIGNAL ? 0 : (int) (age / 1000);
        boolean cruise = light.cruise != null || LiveSignals.inCruiseAt(now);
        // elapsed changes once per second, so with unchanged data the lights repaint at most once
        // a second, however often render() runs.
        if (light != renderedLight || elapsed != renderedAge || cruise != renderedCruise) {
            renderLights(light, elapsed, cruise);
        }
        LaneGuidance lanes = LiveSignals.lanesAt(now);
        if (lanes != renderedLanes) renderLanes(lanes);
        String roadName = LiveSignals.roadNameAt(now);
        String roadText = roadName.isEmpty() ? "当前道路 · 暂无名称" : "当前道路 · " + roadName;
        if (!TextUtils.equals(roadText, road.getText())) road.setText(roadText);
    }

    private void renderLights(TrafficLight light, int elapsed, boolean cruise) {
        renderedLight = light;
        renderedAge = elapsed;
        renderedCruise = cruise;
        // Per-direction boxes are only used at fullscreen size; smaller panels keep a single box
        // even while cruising.
        boolean directional = cruise && fullScreen;
        // Slot 1 is the straight-ahead slot, so "planned" means the cruise set has a colour for
        // going straight.
        boolean planned = light.cruise != null && light.cruise.colorAt(CruiseLights.STRAIGHT_INDEX) != 'O';
        if (directional) heading.setText("巡航 · 方向信号");
        else if (planned) heading.setText("巡航 · 直行信号");
        else if (cruise) heading.setText("巡航 · 当前信号");
        else heading.setText(light.color == TrafficLight.Color.OFF ? "等待信号灯数据" : "当前信号灯");
        // Fullscreen cruising with a light but no cruise set: the boxes show dashes and this extra
        // line carries the undirected light.
        boolean undirected = directional && light.cruise == null
                && light.color != TrafficLight.Color.OFF;
        singleSignal.setVisibility(undirected ? View.VISIBLE : View.GONE);
        if (undirected) {
            // Counts down locally: countdown 30 with elapsed 4 shows 26. When the countdown is 0,
            // the seconds part is omitted.
            String seconds = light.countdown > 0
                    ? " " + Math.max(0, light.countdown - elapsed) + " 秒" : "";
            singleSignal.setText("当前信号 · "
                    + colorName(light.color.wireCode) + seconds + " · 方向未知");
        }
        for (int i = 0; i < names.length; i++) {
            // Box 0 is always visible; boxes 1 and 2 only in directional mode, and the loop skips
            // filling them otherwise.
            row.getChildAt(i).setVisibility(i == 0 || directional ? View.VISIBLE : View.GONE);
            if (i != 0 && !directional) continue;
            // Directional mode without a cruise set uses 'O' and 0 seconds, so every box shows a
            // dash.
            char color = directional
                    ? (light.cruise == null ? 'O' : light.cruise.colorAt(i))
                    : light.color.wireCode;
            int total = directional
                    ? (light.cruise == null ? 0 : light.cruise.secondsAt(i))
                    : light.countdown;
            names[i].setText(directional ? DIRECTIONS[i] : "");
            names[i].setVisibility(directional ? View.VISIBLE : View.GONE);
            // Clamped so stale countdowns stop at zero: countdown 5 with elapsed 7 shows 00, not
            // -2.
            int shown = Math.max(0, total - elapsed);
            // The countdown is zero-padded to two digits: 7 becomes "07", while 120 stays "120".
            values[i].setText(color == 'O' || total <= 0 ? "—"
                    : String.format(Locale.ROOT, "%02d", shown));
            states[i].setText(colorName(color));
            int accent = color == 'R' ? 0xffff939c
                    : color == 'G' ? 0xff76ecb0
                    : color == 'Y' ? 0xffffd77b : SECONDARY;
            states[i].setTextColor(accent);
            values[i].setTextColor(accent);
        }
    }

    /**
     * All lane rows are rebuilt on every change rather than updated in place.
     */
    private void renderLanes(LaneGuidance lanes) {
        renderedLanes = lanes;
        laneRows.removeAllViews();
        laneHeading.setText(lanes.count > 0
                ? "车道 · " + lanes.count + " 条" : "车道 · 暂无数据");
        int noted = 0;
        // Rows follow the map's own iteration order. Keys are zero-based lane numbers; adding 1L
        // widens to long, so the displayed number cannot wrap.
        for (Map.Entry<Integer, Integer> entry : lanes.iconsByLaneNumber.entrySet()) {
            // The compact overlay lists at most four lanes.
            if (compact && noted == 4) break;
            String direction = LaneDirections.label(entry.getValue());
            // LaneDirections' generic unknown label is replaced with the panel's own wording.
            if ("未知".equals(direction)) direction = "方向未知";
            addLaneRow("第 " + (entry.getKey() + 1L) + " 道 · " + direction);
            noted++;
        }
        // Summarises the lanes skipped by the compact limit: 6 mapped lanes in the overlay give 4
        // rows and then a row naming 2 more.
        if (noted < lanes.iconsByLaneNumber.size()) {
            addLaneRow("另有 " + (lanes.iconsByLaneNumber.size() - noted) +
                    " 条 · 点按全屏查看");
        }
        // Notes lanes counted but missing from the map, with a different message when no lane has
        // a direction at all.
        if (lanes.count > lanes.iconsByLaneNumber.size()) {
            addLaneRow(lanes.iconsByLaneNumber.isEmpty()
                    ? "暂无各车道方向" : "部分车道方向未提供");
        }
    }

    private void addLaneRow(String line) {
        TextView view = text(getContext(), compact ? 11 : 15, SECONDARY);
        view.setGravity(Gravity.START);
        view.setPadding(0, dp(getContext(), compact ? 1 : 3), 0, 0);
        view.setText(line);
        laneRows.addView(view, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    /**
     * Appends directly to the panel, so the order of the constructor's calls fixes the vertical
     * order of singleSignal, laneHeading, laneRows and road.
     */
    private TextView addDetail(Context context, int sp, int color, int topDp) {
        TextView view = text(context, sp, color);
        view.setGravity(Gravity.START);
        LayoutParams params = new LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(context, topDp);
        addView(view, params);
        return view;
    }

    /**
     * The order must match the cruise set's slot indexes used by renderLights.
     */
    private static final String[] DIRECTIONS = {"↰ 左转", "↑ 直行", "↱ 右转"};

    /**
     * Maps wire codes to display names; 'O' and any unexpected code fall through to the no-data
     * name.
     */
    static String colorName(char color) {
        switch (color) {
            case 'G': return "绿灯";
            case 'R': return "红灯";
            case 'Y': return "黄灯";
            default: return "无数据";
        }
    }

    /**
     * setTextSize with a bare number uses sp units, so the sizes passed in follow the user's font
     * scale.
     */
    private static TextView text(Context context, int sp, int color) {
        TextView view = new TextView(context);
        view.setTextSize(sp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * Converts dp to pixels with rounding: 16 dp at density 2.625 gives 42 px.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a filled rounded rectangle whose corner radius is converted from dp.
     */
    static GradientDrawable surface(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

}
