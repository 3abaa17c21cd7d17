/*
 * Names a direction from a yaw or offset, in 45 degree sectors.
 */
package dev.vantage.core.util;

import net.minecraft.class_3532;

public final class Compass {

	private static final String[] WORDS =
			{"S", "SW", "W", "NW", "N", "NE", "E", "SE"};

	public static String name(double yaw) {
		// Index 0 is S. Yaw -90 rounds to -2, and floorMod maps that to 6, which is E.
		return WORDS[Math.floorMod(Math.round(yaw / 45.0), 8)];
	}

	public static String name(double dx, double dz) {
		return name(Dist.bearing(dx, dz));
	}

	public static double arrowAngle(double bearing, double viewYaw) {
		return class_3532.method_15338(bearing - viewYaw);
	}

	private Compass() {
	}
}
