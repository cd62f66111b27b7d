/*
 * Pins the exact output of two wire encoders: a TL1 line given a negative count, and a cruise
 * frame built from repeated and out-of-range entries.
 */
package com.example.amapblebridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import amap.traffic.CruiseLights;

import org.junit.Test;

public class WireFormatTest {
  @Test public void tl1LineNeverCarriesANegativeCount() {
    assertEquals("TL1,9,R,0\n", new TrafficLight(TrafficLight.Color.RED, -3, 1).toWire(9));
  }

  @Test public void cruiseFrameKeepsTheFirstColourAndZeroesOutOfRangeSeconds() {
    CruiseLights lights = new CruiseLights();
    lights.set(1, 'G', 10_000);
    lights.set(1, 'R', 5);
    lights.set(4, 'R', 5);
    // The expected 'G' with two zero bytes shows that slot 1 keeps its first colour and that 10000
    // seconds is zeroed.
    assertArrayEquals(new byte[] {0x01, 0x01, 0, 0, 'Y', 0x0f, 0x27, 'G', 0, 0, 'O', 0, 0, 'O', 0, 0},
        lights.toWire(0x101, 'Y', 12_000));
  }
}
