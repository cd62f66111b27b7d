/*
 * Turns a navigation broadcast Intent into a ParseResult carrying one TrafficLight. parse first
 * filters on the action and KEY_TYPE. It then tries, in order, the clear flags, a lightsData JSON
 * array and finally the flat trafficLightStatus fields, returning at the first that applies.
 * readInt and readBoolean accept numbers or strings from the extras, and the two normalize methods
 * map the status codes of the two formats, which number colors differently, to colors.
 */
package com.example.amapblebridge;

import amap.traffic.CruiseLights;

import android.content.Intent;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/** 解析高德标准广播中的红绿灯数据 */
public final class AmapTrafficLightParser {
    private AmapTrafficLightParser() {
    }

    public static ParseResult parse(Intent intent) {
        if (intent == null || !BridgeConfig.AMAP_ACTION.equals(intent.getAction())) {
            return ParseResult.ignored("action不匹配");
        }
        int keyType = readInt(intent, "KEY_TYPE", -1);
        if (keyType != BridgeConfig.AMAP_TRAFFIC_LIGHT_KEY_TYPE) {
            return ParseResult.ignored("KEY_TYPE=" + keyType);
        }
        // Either clear flag wins over any light data in the same Intent.
        if (readBoolean(intent, "clearLights", false)
                || readBoolean(intent, "EXTRA_CLEAR_LIGHTS", false)) {
            return ParseResult.light(TrafficLight.off(), "clearLights");
        }

        String lightsData = intent.getStringExtra("lightsData");
        // A non-empty lightsData takes over fully: the flat fields are never consulted, even if
        // its parse fails.
        if (!TextUtils.isEmpty(lightsData)) {
            try {
                JSONArray array = new JSONArray(lightsData);
                if (array.length() == 0) return ParseResult.light(TrafficLight.off(), "lightsData=[]");
                TrafficLight straightLight = null;
                TrafficLight firstLight = null;
                // Every readable entry goes into lights, OFF ones included, while only one entry
                // supplies the color and countdown of the returned light.
                CruiseLights lights = new CruiseLights();
                for (int index = 0; index < array.length(); index++) {
                    JSONObject item = array.optJSONObject(index);
                    if (item == null) continue;
                    // The countdown comes from countdown, else countDown, else
                    // redLightCountDownSeconds, else -1; the status comes from status, else
                    // trafficLightStatus.
                    RawLight raw = new RawLight(optInt(item, "status", "trafficLightStatus", -1),
                            optInt(item, "countdown", "countDown",
                                    item.optInt("redLightCountDownSeconds", -1)));
                    TrafficLight light = normalizeWrapper(raw);
                    // An entry without dir reads as 0, so it can never be the preferred main
                    // light.
                    int dir = item.optInt("dir");
                    lights.set(dir, light.color.wireCode, raw.countdown);
                    if (firstLight == null && light.color != TrafficLight.Color.OFF) firstLight = light;
                    // dir=2 的有效灯优先；没有时退回第一个有效灯。
                    if (straightLight == null && dir == 2 && light.color != TrafficLight.Color.OFF) {
                        straightLight = light;
                    }
                }
                if (firstLight == null) return ParseResult.light(TrafficLight.off(), "无有效灯数据");
                TrafficLight firmwareLight = straightLight == null ? firstLight : straightLight;
                return ParseResult.light(new TrafficLight(firmwareLight.color, firmwareLight.countdown,
                        firmwareLight.sourceStatus, lights), "lightsData(" + array.length() + ")");
            } catch (Exception error) {
                return ParseResult.error("lightsData解析失败: " + error.getMessage());
            }
        }

        int compatibility = readInt(intent, "trafficLightStatus", -1);
        if (compatibility >= 0) {
            RawLight raw = new RawLight(compatibility,
                    readInt(intent, "redLightCountDownSeconds", -1));
            return ParseResult.light(normalizeCompatibility(raw), "兼容字段");
        }
        // Reached when trafficLightStatus is present but reads -1, e.g. the string "abc" that
        // readInt cannot parse; this yields yellow with a countdown default of 0. A value such as
        // -5 skips this branch and ends as an error.
        if (intent.getExtras() != null && intent.getExtras().containsKey("trafficLightStatus")
                && compatibility == -1) {
            return ParseResult.light(new TrafficLight(TrafficLight.Color.YELLOW,
                    readInt(intent, "redLightCountDownSeconds", 0), -1), "兼容字段");
        }
        return ParseResult.error("广播中没有lightsData或兼容字段");
    }

    /**
     * lightsData codes: 0 red, 1 green, 2 yellow, anything else off.
     */
    private static TrafficLight normalizeWrapper(RawLight raw) {
        TrafficLight.Color color = raw.status == 0
                ? TrafficLight.Color.RED
                : raw.status == 1
                ? TrafficLight.Color.GREEN
                : raw.status == 2
                ? TrafficLight.Color.YELLOW
                : TrafficLight.Color.OFF;
        return new TrafficLight(color, raw.countdown, raw.status);
    }

    /**
     * The flat fields use another table: 1 red, 2 yellow, 4 green, anything else off.
     */
    private static TrafficLight normalizeCompatibility(RawLight raw) {
        TrafficLight.Color color;
        switch (raw.status) {
            case 1:
                color = TrafficLight.Color.RED;
                break;
            case 2:
                color = TrafficLight.Color.YELLOW;
                break;
            case 4:
                color = TrafficLight.Color.GREEN;
                break;
            default:
                color = TrafficLight.Color.OFF;
        }
        return new TrafficLight(color, raw.countdown, raw.status);
    }

    /**
     * Numbers are truncated by intValue, e.g. 3.9 gives 3. Strings may be decimal or lowercase 0x
     * hex, so "0x1F" gives 31, while "0X1F" or "-0x1" return the fallback.
     */
    static int readInt(Intent intent, String key, int fallback) {
        Object value = intent.getExtras() == null ? null : intent.getExtras().get(key);
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String) {
            try {
                String text = (String) value;
                return text.startsWith("0x")
                        ? Integer.parseInt(text.substring(2), 16)
                        : Integer.parseInt(text);
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    private static boolean readBoolean(Intent intent, String key, boolean fallback) {
        Object value = intent.getExtras() == null ? null : intent.getExtras().get(key);
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) return ((Number) value).intValue() != 0;
        // Only "true", ignoring case, counts as true; "1" is false.
        if (value instanceof String) return Boolean.parseBoolean((String) value);
        return fallback;
    }

    /**
     * When primary is present its value is used even if it is not an int, and then fallback is
     * returned without trying secondary; e.g. {"status":"x","trafficLightStatus":1} gives -1.
     */
    private static int optInt(JSONObject object, String primary, String secondary, int fallback) {
        return object.has(primary)
                ? object.optInt(primary, fallback)
                : object.optInt(secondary, fallback);
    }

    /**
     * Exactly one of three outcomes: a light with ignored and error both false, or a null light
     * with one of the two flags set; message records which input branch produced it.
     */
    public static final class ParseResult {
        public final TrafficLight light;
        public final String message;
        public final boolean ignored;
        public final boolean error;

        private ParseResult(TrafficLight light, String message,
                            boolean ignored, boolean error) {
            this.light = light;
            this.message = message;
            this.ignored = ignored;
            this.error = error;
        }

        static ParseResult light(TrafficLight light, String message) {
            return new ParseResult(light, message, false, false);
        }

        static ParseResult ignored(String message) {
            return new ParseResult(null, message, true, false);
        }

        static ParseResult error(String message) {
            return new ParseResult(null, message, false, true);
        }
    }

    /**
     * The status and countdown from either format before they are mapped to a color.
     */
    private static final class RawLight {
        final int status;
        final int countdown;

        RawLight(int status, int countdown) {
            this.status = status;
            this.countdown = countdown;
        }
    }
}
