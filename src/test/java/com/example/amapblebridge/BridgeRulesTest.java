/*
 * Checks how AmapTrafficLightParser reads navigation broadcasts and how LiveSignals keeps the
 * light, lanes, road name and cruise state from them, plus BridgeConfig.deviceOptions. Each test
 * starts from cleared LiveSignals state and keeps LiveSignals acquired for its whole run. The
 * forwarder collects every parse result handed to it. Broadcasts go through send, which idles the
 * main looper so state is updated before assertions. Time limits are checked by passing
 * SystemClock.elapsedRealtime plus an offset to the At queries instead of waiting.
 */
package com.example.amapblebridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BridgeRulesTest {
  /**
   * One lane, with drive_way_enabled given as the string true.
   */
  private static final String LANES = "{\"drive_way_enabled\":\"true\",\"drive_way_size\":1,"
      + "\"drive_way_info\":[{\"drive_way_number\":0,\"drive_way_lane_Back_icon\":1}]}";
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<AmapTrafficLightParser.ParseResult> forwarded = new ArrayList<>();

  @Before public void listen() {
    // forgetSignals ends with a release, so LiveSignals is acquired again for this test.
    BridgeJobsTest.forgetSignals(app);
    LiveSignals.acquire(app);
    // Static hook: whatever is set here outlives the test unless stopListening clears it.
    LiveSignals.forwarder = (result, raw) -> forwarded.add(result);
  }

  @After public void stopListening() {
    LiveSignals.forwarder = null;
    LiveSignals.release(app);
  }

  /**
   * Only the AMAP action is parsed. KEY_TYPE may be a number or a string, and an unhandled key
   * type is reported in message rather than ignored. A clear flag, given as clearLights text or as
   * an EXTRA_CLEAR_LIGHTS number, turns the light OFF even when light data is present.
   */
  @Test public void parserAnswersOnlyItsActionAndKeyTypeAndClearWinsOverData() {
    assertTrue(parse(new Intent("other").putExtra("KEY_TYPE", 60073)).ignored);
    assertEquals("KEY_TYPE=10001", parse(light().putExtra("KEY_TYPE", 10001)).message);
    AmapTrafficLightParser.ParseResult cleared = parse(light().putExtra("KEY_TYPE", "60073")
        .putExtra("clearLights", "TRUE").putExtra("lightsData", "[{\"dir\":2,\"status\":0}]"));
    assertEquals("clearLights", cleared.message);
    assertEquals(TrafficLight.Color.OFF, cleared.light.color);
    assertEquals(TrafficLight.Color.OFF, parse(light().putExtra("EXTRA_CLEAR_LIGHTS", 1)
        .putExtra("trafficLightStatus", 1)).light.color);
  }

  @Test public void lightsDataTakesDirTwoElseTheFirstLitEntryWithItsCountdownKeys() {
    // No entry has dir 2. The dir 1 entry is passed over, and the dir 3 entry wins through
    // trafficLightStatus 2 and countDown 4, giving YELLOW 4. The dir 4 entry is never used.
    TrafficLight first = parse(light().putExtra("lightsData", "[{\"dir\":1,\"status\":\"x\","
        + "\"trafficLightStatus\":1},{\"dir\":3,\"trafficLightStatus\":2,\"countDown\":4},"
        + "{\"dir\":4,\"status\":0,\"redLightCountDownSeconds\":9}]")).light;
    assertEquals(TrafficLight.Color.YELLOW, first.color);
    assertEquals(4, first.countdown);
    // When a dir 2 entry is present it is taken over the earlier one: status 1 gives GREEN, with
    // countdown 12.
    TrafficLight main = parse(light().putExtra("lightsData",
        "[{\"dir\":1,\"status\":0,\"countdown\":30},{\"dir\":2,\"status\":1,\"countdown\":12}]")).light;
    assertEquals(TrafficLight.Color.GREEN, main.color);
    assertEquals(12, main.countdown);
  }

  @Test public void lightsDataWithoutALitEntryIsOffAndUnreadableDataIsAnError() {
    // An empty array is echoed in the message. An array whose only object has status 7 is reported
    // as having no valid light and stays OFF.
    assertEquals("lightsData=[]", parse(light().putExtra("lightsData", "[]")).message);
    AmapTrafficLightParser.ParseResult unlit = parse(light().putExtra("lightsData", "[{\"dir\":2,\"status\":7}, 3]"));
    assertEquals("无有效灯数据", unlit.message);
    assertEquals(TrafficLight.Color.OFF, unlit.light.color);
    // Unreadable lightsData is an error even when a usable flat status sits beside it.
    assertTrue(parse(light().putExtra("lightsData", "{").putExtra("trafficLightStatus", 1)).error);
  }

  @Test public void flatFieldsUseTheirOwnColourTable() {
    // A flat status indexes this table, so 1 is RED here, whereas status 1 inside lightsData is
    // GREEN.
    String[] colours = {"OFF", "RED", "YELLOW", "OFF", "GREEN"};
    for (int status = 0; status < colours.length; status++) {
      assertEquals(colours[status], parse(light().putExtra("trafficLightStatus", status)).light.color.name());
    }
    // The hex text 0x4 reads as 4, which is GREEN, and a 7.9 countdown truncates to 7.
    TrafficLight hex = parse(light().putExtra("trafficLightStatus", "0x4")
        .putExtra("redLightCountDownSeconds", 7.9)).light;
    assertEquals(TrafficLight.Color.GREEN, hex.color);
    assertEquals(7, hex.countdown);
    TrafficLight unreadable = parse(light().putExtra("trafficLightStatus", "abc")).light;
    assertEquals(TrafficLight.Color.YELLOW, unreadable.color);
    assertEquals(0, unreadable.countdown);
    // A negative status, or no light fields at all, is an error.
    assertTrue(parse(light().putExtra("trafficLightStatus", -5)).error);
    assertTrue(parse(light()).error);
  }

  @Test public void lanesGoStaleAtTwentySecondsAndRoadAndCruiseAtThirty() {
    // The road name arrives padded and is stored trimmed. TYPE 2 puts LiveSignals in cruise.
    send(new Intent(BridgeJobsTest.AMAP).putExtra("KEY_TYPE", 10001).putExtra("TYPE", 2)
        .putExtra("CUR_ROAD_NAME", " 长安街 "));
    send(new Intent(BridgeJobsTest.AMAP).putExtra("KEY_TYPE", 13012).putExtra("driveWayInfo", LANES));
    // Read after the sends. The limits below land exactly because the clock has not advanced since
    // the broadcasts were handled.
    long now = SystemClock.elapsedRealtime();
    // Lanes last while they are less than 20 000 ms old and are EMPTY from 20 000 on. Road name
    // and cruise switch at 30 000.
    assertNotSame(LaneGuidance.EMPTY, LiveSignals.lanesAt(now + 19_999));
    assertSame(LaneGuidance.EMPTY, LiveSignals.lanesAt(now + 20_000));
    assertEquals("长安街", LiveSignals.roadNameAt(now + 29_999));
    assertEquals("", LiveSignals.roadNameAt(now + 30_000));
    assertTrue(LiveSignals.inCruiseAt(now + 29_999));
    assertFalse(LiveSignals.inCruiseAt(now + 30_000));
    // A 10001 broadcast without TYPE leaves cruise as it was, while TYPE given as the string 1
    // ends it.
    send(new Intent(BridgeJobsTest.AMAP).putExtra("KEY_TYPE", 10001));
    assertTrue(LiveSignals.inCruiseAt(now));
    send(new Intent(BridgeJobsTest.AMAP).putExtra("KEY_TYPE", 10001).putExtra("TYPE", "1"));
    assertFalse(LiveSignals.inCruiseAt(now));
  }

  @Test public void anotherRoadOrUnreadableLanesClearTheLanes() {
    send(new Intent(BridgeJobsTest.AMAP).putExtra("KEY_TYPE", 60021).putExtra("curRoadName", "长安街"));
    send(new Intent(BridgeJobsTest.AMAP).putExtra("KEY_TYPE", 13012).putExtra("EXTRA_DRIVE_WAY", LANES));
    // Repeating the same road keeps the lanes; only a different name clears them.
    send(new Intent(BridgeJobsTest.AMAP).putExtra("KEY_TYPE", 60021).putExtra("curRoadName", "长安街"));
    long now = SystemClock.elapsedRealtime();
    assertNotSame(LaneGuidance.EMPTY, LiveSignals.lanesAt(now));
    send(new Intent(BridgeJobsTest.AMAP).putExtra("KEY_TYPE", 60021).putExtra("curRoadName", "建国路"));
    assertSame(LaneGuidance.EMPTY, LiveSignals.lanesAt(now));
    send(new Intent(BridgeJobsTest.AMAP).putExtra("KEY_TYPE", 13012).putExtra("EXTRA_DRIVE_WAY", LANES));
    // EXTRA_DRIVE_WAY is read ahead of driveWayInfo. When it fails to parse, the valid
    // driveWayInfo does not rescue it: the lanes are cleared and raw records the failure.
    send(new Intent(BridgeJobsTest.AMAP).putExtra("KEY_TYPE", 13012).putExtra("EXTRA_DRIVE_WAY", "{")
        .putExtra("driveWayInfo", LANES));
    assertSame(LaneGuidance.EMPTY, LiveSignals.lanesAt(now));
    assertTrue(LiveSignals.raw, LiveSignals.raw.startsWith("车道报文解析失败："));
  }

  @Test public void onlyLightsAreShownWhileErrorsAreForwardedAndIgnoredTypesLeaveNoTrace() {
    LiveSignals.show(TrafficLight.off());
    // Flat status 1 sets the shown light to RED. The broken lightsData that follows is forwarded
    // as an error but does not replace the shown light.
    send(light().putExtra("trafficLightStatus", 1));
    send(light().putExtra("lightsData", "{"));
    // Key type 99 is neither forwarded nor written to raw, which still holds the previous
    // broadcast.
    send(new Intent(BridgeJobsTest.AMAP).putExtra("KEY_TYPE", 99));
    assertEquals(TrafficLight.Color.RED, LiveSignals.light.color);
    assertEquals(2, forwarded.size());
    assertTrue(forwarded.get(1).error);
    assertTrue(LiveSignals.raw, LiveSignals.raw.contains("lightsData={"));
  }

  @Test public void deviceOptionsGrowWithTheCharacteristicAndClampLevels() {
    SharedPreferences prefs = app.getSharedPreferences(BridgeConfig.SETTINGS, 0);
    // Volume 150 and brightness -5 lie outside 0..100.
    prefs.edit().putBoolean(BridgeConfig.BUZZER_ENABLED, false).putBoolean(BridgeConfig.TEN_SECOND_BEEP, true)
        .putBoolean(BridgeConfig.MIRROR_DISPLAY, true).putBoolean(BridgeConfig.COMMON_ANODE, true)
        .putBoolean(BridgeConfig.DIRECT_DISPLAY, true).putInt(BridgeConfig.BUZZER_VOLUME, 150)
        .putInt(BridgeConfig.DISPLAY_BRIGHTNESS, -5).commit();
    // Each longer characteristic keeps the bits of the shorter one and adds its own, giving 0x0e
    // and then 0x1e. The level characteristic then appends the two levels, clamped to 100 and 0.
    assertArrayEquals(new byte[] {0x00}, BridgeConfig.deviceOptions(prefs, BridgeConfig.BUZZER_UUID));
    assertArrayEquals(new byte[] {0x0e}, BridgeConfig.deviceOptions(prefs, BridgeConfig.OPTIONS_UUID));
    assertArrayEquals(new byte[] {0x1e}, BridgeConfig.deviceOptions(prefs, BridgeConfig.DISPLAY_OPTIONS_UUID));
    assertArrayEquals(new byte[] {0x1e, 100, 0}, BridgeConfig.deviceOptions(prefs, BridgeConfig.LEVEL_OPTIONS_UUID));
  }

  private static Intent light() {
    return new Intent(BridgeJobsTest.AMAP).putExtra("KEY_TYPE", 60073);
  }

  private static AmapTrafficLightParser.ParseResult parse(Intent intent) {
    return AmapTrafficLightParser.parse(intent);
  }

  private void send(Intent intent) {
    // Idling lets LiveSignals' receiver handle the broadcast before the caller asserts.
    app.sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }
}
