/*
 * Parses a JSON lane broadcast into a lane count and a map from lane number to icon code, sorted
 * by lane number. A disabled broadcast or one with no lanes yields the shared EMPTY instance.
 */
package com.example.amapblebridge;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Parses lane guidance from AMap's driving lane broadcast. */
final class LaneGuidance {
  static final LaneGuidance EMPTY = new LaneGuidance(0, Collections.emptyMap());

  final int count;
  final Map<Integer, Integer> iconsByLaneNumber;

  private LaneGuidance(int count, Map<Integer, Integer> iconsByLaneNumber) {
    this.count = count;
    this.iconsByLaneNumber = Collections.unmodifiableMap(iconsByLaneNumber);
  }

  static LaneGuidance parse(String raw) throws JSONException {
    JSONObject root = new JSONObject(raw);
    if (!root.optBoolean("drive_way_enabled", true)) {
      return EMPTY;
    }
    JSONArray array = root.optJSONArray("drive_way_info");
    TreeMap<Integer, Integer> icons = new TreeMap<>();
    if (array != null) {
      for (int index = 0; index < array.length(); index++) {
        JSONObject lane = array.optJSONObject(index);
        if (lane == null) {
          continue;
        }
        // Lanes without a number take their array index; negative numbers are skipped and a
        // repeated number keeps its first icon.
        int number = lane.optInt("drive_way_number", index);
        // The icon falls back through two other keys, then to -1.
        int icon = lane.optInt(
            "drive_way_lane_Back_icon",
            lane.optInt("trafficLaneIcon", lane.optInt("trafficLaneType", -1)));
        if (number >= 0) {
          icons.putIfAbsent(number, icon);
        }
      }
    }
    // An explicit size wins; otherwise the distinct lane numbers are counted, e.g. numbers 0, 1, 1
    // give a count of 2.
    int count = root.optInt("drive_way_size", 0);
    if (count <= 0) {
      count = icons.size();
    }
    return count <= 0 ? EMPTY : new LaneGuidance(count, icons);
  }
}
