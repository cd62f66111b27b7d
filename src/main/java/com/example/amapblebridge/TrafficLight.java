/*
 * Immutable reading of one traffic light: colour, countdown in seconds, source status and an
 * optional cruise signal set. toWire serialises only the colour code and countdown as one line of
 * text.
 */
package com.example.amapblebridge;

import amap.traffic.CruiseLights;

import java.util.Locale;

public final class TrafficLight {
    public enum Color {
        RED('R'),
        YELLOW('Y'),
        GREEN('G'),
        OFF('O');

        public final char wireCode;

        Color(char wireCode) { this.wireCode = wireCode; }
    }

    public final Color color;
    public final int countdown;
    public final int sourceStatus;
    // Full cruise signal set, when one is known. Not part of the wire format.
    final CruiseLights cruise;

    public TrafficLight(Color color, int countdown, int sourceStatus) {
        this(color, countdown, sourceStatus, null);
    }

    TrafficLight(Color color, int countdown, int sourceStatus, CruiseLights cruise) {
        this.color = color;
        // Negative input is stored as 0, for example -3 becomes 0, so toWire never emits a
        // negative count.
        this.countdown = Math.max(0, countdown);
        this.sourceStatus = sourceStatus;
        this.cruise = cruise;
    }

    public static TrafficLight off() {
        return new TrafficLight(Color.OFF, 0, -1);
    }

    public String toWire(long sequence) {
        // Sequence 7, GREEN and 12 give "TL1,7,G,12" followed by a newline. Locale.US keeps the
        // digits ASCII.
        return String.format(Locale.US, "TL1,%d,%c,%d\n",
                sequence, color.wireCode, countdown);
    }

    @Override
    public String toString() {
        return color + "  " + countdown + "秒  status=" + sourceStatus;
    }
}
