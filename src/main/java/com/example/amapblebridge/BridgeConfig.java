/*
 * Holds the broadcast, Bluetooth and preference keys shared across the bridge, and builds the
 * option bytes written to the device. deviceOptions reads the saved preferences and encodes more
 * of them the richer the target characteristic is. level supplies the clamped 0 to 100 values.
 */
package com.example.amapblebridge;

import android.content.SharedPreferences;

import java.util.UUID;

/** 桥接常量 */
public final class BridgeConfig {
    public static final String ACTION_STATE = "com.example.amapblebridge.STATE";
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_RAW = "raw";
    public static final String EXTRA_TEST_COLOR = "test_color";

    static final int AMAP_GUIDANCE_KEY_TYPE = 10001;
    static final int AMAP_CURRENT_ROAD_KEY_TYPE = 60021;
    static final int AMAP_LANE_KEY_TYPE = 13012;
    public static final String AMAP_ACTION = "AUTONAVI_STANDARD_BROADCAST_SEND";
    public static final int AMAP_TRAFFIC_LIGHT_KEY_TYPE = 60073;

    public static final String DEVICE_NAME = "AMAP-TRAFFIC-LIGHT";
    public static final UUID SERVICE_UUID =
            UUID.fromString("7d9b0001-9f30-4b51-9d4f-7a1b3e1a0001");
    public static final UUID COMMAND_UUID =
            UUID.fromString("7d9b0002-9f30-4b51-9d4f-7a1b3e1a0001");
    public static final UUID BUZZER_UUID =
            UUID.fromString("7d9b0004-9f30-4b51-9d4f-7a1b3e1a0001");
    public static final long SCAN_RETRY_MS = 5_000L;
    static final UUID OPTIONS_UUID =
            UUID.fromString("7d9b0005-9f30-4b51-9d4f-7a1b3e1a0001");
    static final UUID DISPLAY_OPTIONS_UUID =
            UUID.fromString("7d9b0006-9f30-4b51-9d4f-7a1b3e1a0001");
    static final UUID LEVEL_OPTIONS_UUID =
            UUID.fromString("7d9b0007-9f30-4b51-9d4f-7a1b3e1a0001");

    public static final String SETTINGS = "bridge_settings";
    public static final String BUZZER_ENABLED = "buzzer_enabled";
    static final String AUTO_START = "auto_start";
    static final String TEN_SECOND_BEEP = "ten_second_beep";
    static final String COMMON_ANODE = "common_anode";
    static final String MIRROR_DISPLAY = "mirror_display";
    static final String DIRECT_DISPLAY = "direct_display";
    static final String BUZZER_VOLUME = "buzzer_volume";
    static final String DISPLAY_BRIGHTNESS = "display_brightness";
    static final int MAX_LEVEL = 100;

    private BridgeConfig() {
    }

    /**
     * The characteristics nest: LEVEL_OPTIONS_UUID implies the display bits, which imply the core
     * bits. Any other UUID gets only the buzzer bit 0x01, which defaults to on. LEVEL adds volume
     * and brightness bytes after the flags; e.g. LEVEL with buzzer and mirror on, volume saved as
     * 150 and brightness 40 gives {0x05, 100, 40}.
     */
    static byte[] deviceOptions(SharedPreferences prefs, UUID characteristic) {
        boolean level = LEVEL_OPTIONS_UUID.equals(characteristic);
        boolean display = level || DISPLAY_OPTIONS_UUID.equals(characteristic);
        boolean core = display || OPTIONS_UUID.equals(characteristic);
        int flags = prefs.getBoolean(BUZZER_ENABLED, true) ? 0x01 : 0;
        if (core) {
            if (prefs.getBoolean(TEN_SECOND_BEEP, false)) flags |= 0x02;
            if (prefs.getBoolean(MIRROR_DISPLAY, false)) flags |= 0x04;
            if (prefs.getBoolean(COMMON_ANODE, false)) flags |= 0x08;
        }
        if (display && prefs.getBoolean(DIRECT_DISPLAY, false)) flags |= 0x10;
        if (!level) return new byte[]{(byte) flags};
        return new byte[]{(byte) flags,
                (byte) level(prefs, BUZZER_VOLUME),
                (byte) level(prefs, DISPLAY_BRIGHTNESS)};
    }

    /**
     * Missing keys default to 100 and out-of-range values are clamped, e.g. -5 becomes 0 and 150
     * becomes 100, so the result always fits in a byte.
     */
    static int level(SharedPreferences prefs, String key) {
        return Math.max(0, Math.min(MAX_LEVEL, prefs.getInt(key, MAX_LEVEL)));
    }
}
