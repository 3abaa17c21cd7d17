/*
 * Returns true when a world is loaded and the method_1576 server reports at most one via
 * method_3788.
 */
package dev.vantage.core.util;

import net.minecraft.class_1132;
import net.minecraft.class_310;

public final class Alone {

	public static volatile boolean rigAlone = false;
	/**
	 * This is true only when the property equals "true" (case ignored). Then now() is false unless
	 * rigAlone is set.
	 */
	private static final boolean RIG = Boolean.getBoolean("vantage.ui");

	public static boolean now() {
		if (RIG && !rigAlone) return false;
		class_310 mc = class_310.method_1551();
		class_1132 server = mc.method_1576(); // null on a connected client
		return mc.field_1687 != null && server != null && server.method_3788() <= 1;
	}

	private Alone() {
	}
}
