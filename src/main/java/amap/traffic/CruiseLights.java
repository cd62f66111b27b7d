/*
 * Builds the sixteen-byte cruise overlay frame from up to three lights, each with a one-byte color
 * and a seconds countdown. Callers record lights with set, then toWire packs a 32-bit sequence
 * number, a separate straight slot and the three lights in order.
 */
package amap.traffic;

/** Typed representation of the cruise overlay's sixteen-byte frame. */
public final class CruiseLights {
    public static final String CHARACTERISTIC_UUID = "7d9b0003-9f30-4b51-9d4f-7a1b3e1a0001";
    public static final int STRAIGHT_INDEX = 1;

    private static final int SEQUENCE_LENGTH = 4;
    private static final int STRAIGHT_OFFSET = 4;
    private static final int FIRST_LIGHT_OFFSET = 7;
    private static final int STRIDE = 3;
    private static final char OFF = 'O';
    private static final int MAX_SECONDS = 9_999;

    /**
     * Slot 1 doubles as the straight light; unset slots stay OFF with zero seconds.
     */
    private final char[] colors = {OFF, OFF, OFF};
    private final int[] seconds = new int[3];

    public char colorAt(int index) {
        return colors[index];
    }

    public int secondsAt(int index) {
        return seconds[index];
    }

    /** Directions are 1-based; the first color set for a direction wins. */
    public void set(int direction, char color, int countdown) {
        int index = direction - 1;
        if (index < 0 || index >= colors.length
                || color == OFF || colors[index] != OFF) return;
        colors[index] = color;
        seconds[index] = countdown;
    }

    public byte[] toWire(long sequence, char fallbackStraightColor, int fallbackStraightSeconds) {
        byte[] value = new byte[16];
        // Bytes 0 to 3 hold the low 32 bits of the sequence, least significant byte first.
        for (int index = 0; index < SEQUENCE_LENGTH; index++) {
            value[index] = (byte) (sequence >>> (index * 8));
        }
        char straightColor = colorAt(STRAIGHT_INDEX);
        // With no recorded straight light the fallback is used, capped at 9999 seconds, whereas
        // recorded seconds above 9999 are sent as zero by putLight.
        if (straightColor == OFF) {
            straightColor = fallbackStraightColor;
            fallbackStraightSeconds = Math.min(MAX_SECONDS, fallbackStraightSeconds);
        } else fallbackStraightSeconds = secondsAt(STRAIGHT_INDEX);
        putLight(value, STRAIGHT_OFFSET, straightColor, fallbackStraightSeconds);
        for (int index = 0; index < colors.length; index++)
            putLight(value, FIRST_LIGHT_OFFSET + index * STRIDE, colors[index], seconds[index]);
        return value;
    }

    private static void putLight(byte[] value, int offset, char color, int seconds) {
        if (color == OFF || seconds < 0 || seconds > MAX_SECONDS) seconds = 0;
        value[offset] = (byte) color;
        // Seconds go out little-endian, so 9999 becomes 0x0F then 0x27.
        value[offset + 1] = (byte) seconds;
        value[offset + 2] = (byte) (seconds >>> 8);
    }
}
