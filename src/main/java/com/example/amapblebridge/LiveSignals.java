/*
 * Listens for navigation broadcasts through one shared receiver and keeps the latest traffic
 * light, lane guidance, road name and cruise flag in static fields. Each broadcast is routed by
 * its KEY_TYPE: guidance-mode, lane and road-name types update the stored state and stamp it with
 * elapsedRealtime, and every other type goes to the traffic-light parser. Readers pass a "now"
 * from the same clock, and anything older than its timeout comes back as an empty default. acquire
 * and release count owners, so the receiver stays registered while any caller holds it. The state
 * has no locks; onReceive runs on the main thread because no handler is passed when registering.
 */
package com.example.amapblebridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.function.BiConsumer;

import org.json.JSONException;

/** Owns the AutoNavi broadcast receiver, the current recognized signal, lanes and road name. */
final class LiveSignals {
  /**
   * lanesAt compares against this strictly, so lanes exactly 20 s old already count as stale.
   */
  private static final long LANE_TIMEOUT_MS = 20_000L;
  /**
   * Bounds both the road name and the cruise-mode flag.
   */
  private static final long ROAD_TIMEOUT_MS = 30_000L;
  static final long TIMEOUT_MS = 8_000L;

  /**
   * show writes this together with receivedAt, so readers can judge its age on the elapsedRealtime
   * clock.
   */
  static TrafficLight light = TrafficLight.off();
  static long receivedAt;
  /** Raw parameters from the most recent AutoNavi broadcast (diagnostic display). */
  static String raw = "";
  /** Optional sink notified with every parsed signal. */
  static BiConsumer<AmapTrafficLightParser.ParseResult, String> forwarder;

  /**
   * Reference count of callers between acquire and release; registration happens at 0→1 and
   * unregistration at 1→0.
   */
  private static int owners;

  /**
   * True when the last guidance broadcast carried TYPE 2; it only counts while guidanceAt is
   * fresh.
   */
  private static boolean cruiseGuidance;
  private static long guidanceAt;
  private static LaneGuidance lanes = LaneGuidance.EMPTY;
  private static long lanesAt;
  private static String roadName = "";
  private static long roadNameAt;

  private static final BroadcastReceiver RECEIVER = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (!BridgeConfig.AMAP_ACTION.equals(intent.getAction())) return;

      // A missing KEY_TYPE reads as -1 and falls through to the traffic-light parser.
      int keyType = AmapTrafficLightParser.readInt(intent, "KEY_TYPE", -1);
      long now = SystemClock.elapsedRealtime();
      switch (keyType) {
        case BridgeConfig.AMAP_GUIDANCE_KEY_TYPE: {
          // Guidance info: mode and current road name.
          raw = String.valueOf(intent.getExtras());
          int type = AmapTrafficLightParser.readInt(intent, "TYPE", -1);
          // A missing TYPE leaves both the mode and its timestamp unchanged, so such a broadcast
          // does not extend cruise mode.
          if (type >= 0) {
            cruiseGuidance = type == 2;
            guidanceAt = now;
          }
          // The road name is updated even when TYPE is missing.
          updateRoadName(intent, "CUR_ROAD_NAME", now);
          return;
        }
        case BridgeConfig.AMAP_LANE_KEY_TYPE:
          // Lane guidance.
          raw = String.valueOf(intent.getExtras());
          updateLanes(intent, now);
          return;
        case BridgeConfig.AMAP_CURRENT_ROAD_KEY_TYPE:
          // Current road name.
          raw = String.valueOf(intent.getExtras());
          updateRoadName(intent, "curRoadName", now);
          return;
        default: {
          AmapTrafficLightParser.ParseResult result = AmapTrafficLightParser.parse(intent);
          // Ignored broadcasts return before raw is touched, so the diagnostic text keeps the last
          // relevant broadcast.
          if (result.ignored) return;

          raw = String.valueOf(intent.getExtras());
          // Error results do not replace the shown light but are still forwarded with the raw
          // text.
          if (!result.error) show(result.light);
          if (forwarder != null) forwarder.accept(result, raw);
          return;
        }
      }
    }
  };

  private LiveSignals() {}

  static void acquire(Context context) {
    // Post-increment: only the call that finds zero owners registers the receiver.
    if (owners++ != 0) return;
    // Registering on the application context lets the receiver outlive the activity or service
    // that acquired it; release unregisters from the same context.
    Context app = context.getApplicationContext();
    IntentFilter filter = new IntentFilter(BridgeConfig.AMAP_ACTION);
    // API 33+ needs an explicit export flag to receive broadcasts sent by other apps.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      app.registerReceiver(RECEIVER, filter, Context.RECEIVER_EXPORTED);
    } else {
      app.registerReceiver(RECEIVER, filter);
    }
  }

  static void release(Context context) {
    if (--owners == 0) context.getApplicationContext().unregisterReceiver(RECEIVER);
  }

  static void show(TrafficLight newLight) {
    light = newLight;
    receivedAt = SystemClock.elapsedRealtime();
  }

  static LaneGuidance lanesAt(long now) {
    // Example: lanesAt 1000 and now 21000 give a difference of 20000, which is not below 20000, so
    // EMPTY is returned.
    return now - lanesAt < LANE_TIMEOUT_MS ? lanes : LaneGuidance.EMPTY;
  }

  static String roadNameAt(long now) {
    return now - roadNameAt < ROAD_TIMEOUT_MS ? roadName : "";
  }

  static boolean inCruiseAt(long now) {
    return cruiseGuidance && now - guidanceAt < ROAD_TIMEOUT_MS;
  }

  private static void updateLanes(Intent intent, long now) {
    // Clearing and stamping first means a broadcast with no payload, or one that fails to parse,
    // leaves lanes empty rather than keeping old lanes.
    lanes = LaneGuidance.EMPTY;
    lanesAt = now;
    // Keys are tried in order and the first non-empty one wins; later keys are not read.
    String[] keys = {"EXTRA_DRIVE_WAY", "drive_way_info_json", "driveWayInfo"};
    for (String key : keys) {
      String payload = readString(intent, key);
      if (payload != null && !payload.isEmpty()) {
        try {
          lanes = LaneGuidance.parse(payload);
        } catch (JSONException e) {
          // The parse error is put in front of raw so it shows in the diagnostics view.
          raw = "车道报文解析失败：" + e.getMessage() + "\n" + raw;
        }
        return;
      }
    }
  }

  private static void updateRoadName(Intent intent, String key, long now) {
    String value = readString(intent, key);
    // A missing or non-string value changes nothing. An empty string after trim is stored and
    // clears the name.
    if (value == null) return;
    // Lanes belong to the previous road once the road name changes.
    if (!roadNameAt(now).isEmpty() && !value.isEmpty() && !roadName.equals(value)) {
      lanes = LaneGuidance.EMPTY;
    }
    roadName = value;
    roadNameAt = now;
  }

  private static String readString(Intent intent, String key) {
    Bundle extras = intent.getExtras();
    Object value = extras == null ? null : extras.get(key);
    // Values are trimmed before use, so whitespace-only names become empty.
    return value instanceof String ? ((String) value).trim() : null;
  }
}
