/*
 * Computes 2D and 3D distances, the distance from a point to a box, and compass bearings in
 * degrees.
 */
package dev.vantage.core.util;

import net.minecraft.class_3532;

public final class Dist {

	public static double dist2(double dx, double dz) {
		return Math.sqrt(dist2Sq(dx, dz));
	}

	public static double dist2Sq(double dx, double dz) {
		return dx * dx + dz * dz;
	}

	public static double dist2(double x1, double z1, double x2, double z2) {
		return dist2(x2 - x1, z2 - z1);
	}

	public static double dist3(double dx, double dy, double dz) {
		return Math.sqrt(dist3Sq(dx, dy, dz));
	}

	public static double dist3Sq(double dx, double dy, double dz) {
		return dx * dx + dy * dy + dz * dz;
	}

	public static double dist3(double x1, double y1, double z1,
							   double x2, double y2, double z2) {
		return dist3(x2 - x1, y2 - y1, z2 - z1);
	}

	public static double toBoxSq(double x, double y, double z,
								 double minX, double minY, double minZ,
								 double maxX, double maxY, double maxZ) {
		// Each axis gap is 0 inside the box, so a point inside gives 0. For x=5 in [0,3], dx is 2.
		double dx = Math.max(Math.max(minX - x, 0.0), x - maxX);
		double dy = Math.max(Math.max(minY - y, 0.0), y - maxY);
		double dz = Math.max(Math.max(minZ - z, 0.0), z - maxZ);
		return dist3Sq(dx, dy, dz);
	}

	public static double toBox(double x, double y, double z,
							   double minX, double minY, double minZ,
							   double maxX, double maxY, double maxZ) {
		return Math.sqrt(toBoxSq(x, y, z, minX, minY, minZ, maxX, maxY, maxZ));
	}

	public static double bearing(double dx, double dz) {
		// Positive dz gives 0 and positive dx gives -90. Compass.name maps these to S and E.
		return Math.toDegrees(Math.atan2(-dx, dz));
	}

	public static double bearing(double fromX, double fromZ, double toX, double toZ) {
		return bearing(toX - fromX, toZ - fromZ);
	}

	public static double angleDiff(double from, double to) {
		// The raw difference goes through method_15338, as arrowAngle does in Compass.
		return class_3532.method_15338(to - from);
	}

	private Dist() {
	}
}
