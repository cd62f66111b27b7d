/*
 * Maps AMap lane icon codes to Chinese direction labels; several codes share one label, and every
 * code not listed yields the unknown label.
 */
package amap.traffic;

/** AMap lane icon identifiers mapped to readable direction labels. */
public final class LaneDirections {
    private LaneDirections() {}

    public static String label(int icon) {
        // Codes are matched exactly with no range logic, so a new icon code needs its own case.
        return switch (icon) {
            case 0, 15 -> "直行";
            case 1, 16 -> "左转";
            case 2, 17, 30, 31 -> "左转+直行";
            case 3, 18 -> "右转";
            case 4, 19, 32, 33 -> "直行+右转";
            case 5, 20 -> "左掉头";
            case 6, 21, 34, 35 -> "左转+右转";
            case 7, 22, 36, 37, 38 -> "左转+直行+右转";
            case 8, 23 -> "右掉头";
            case 9, 24, 39, 40 -> "左掉头+直行";
            case 10, 25, 41, 42 -> "直行+右掉头";
            case 11, 26, 43, 44, 48 -> "左转+左掉头";
            case 12, 27, 45, 46 -> "右转+右掉头";
            case 13, 14, 28, 29 -> "直行+扩展车道";
            case 47 -> "左转+右掉头+扩展车道";
            case 62, 85 -> "特殊车道";
            case 89 -> "无车道线";
            default -> "未知";
        };
    }
}
