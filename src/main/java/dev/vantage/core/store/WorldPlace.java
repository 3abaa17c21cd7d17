/*
 * Works out the Scope.Place of the current world and caches it in static fields. The cache is
 * cleared when method_1551 returns null or has no field_1687. It is reused while the dimension key
 * and server are the same objects and the address is unchanged. A connection with an address gives
 * a place from that address, and one without gives the folder name and method_150 result. If
 * neither applies, the place is null.
 */
package dev.vantage.core.store;

import dev.vantage.core.util.Dims;

import java.nio.file.Path;

import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_642;
import net.minecraft.server.MinecraftServer;

final class WorldPlace {

	private static Scope.Place cached;
	private static String address;
	private static MinecraftServer singleplayer;
	private static class_5321<class_1937> dimension;

	private WorldPlace() {
	}

	static Scope.Place current() {
		class_310 mc = class_310.method_1551();
		if (mc == null || mc.field_1687 == null) {
			cached = null;
			address = null;
			singleplayer = null;
			dimension = null;
			return null;
		}
		// While field_1724 is null, the last answer is returned unchanged.
		if (mc.field_1724 == null) return cached;
		class_642 sd = mc.method_1558();
		MinecraftServer sp = sd == null ? mc.method_1576() : null;
		class_5321<class_1937> dim = mc.field_1687.method_27983();
		String ip = sd == null ? null : sd.field_3761;
		if (cached != null && dim == dimension && sp == singleplayer) {
			if (ip == null ? address == null : ip.equals(address)) return cached;
		}
		Scope.Place p = null;
		if (ip != null) {
			p = Scope.place(ip, null, null, Dims.id(dim));
		} else if (sp != null) {
			Path folder = sp.method_27050(class_5218.field_24188).normalize().getFileName();
			p = Scope.place(null, folder == null ? null : folder.toString(),
					sp.method_27728().method_150(), Dims.id(dim));
		}
		cached = p;
		address = ip;
		singleplayer = sp;
		dimension = dim;
		return p;
	}
}
