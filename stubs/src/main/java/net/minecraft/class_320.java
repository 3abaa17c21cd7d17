// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.UUID;

/** The signed-in user: name and UUID. */
public record class_320(String method_1676, UUID method_44717) {
}
