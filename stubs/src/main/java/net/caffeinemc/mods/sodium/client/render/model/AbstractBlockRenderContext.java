// Stand-in for the host (Sodium), not the real thing: only what the mod calls.
package net.caffeinemc.mods.sodium.client.render.model;

public class AbstractBlockRenderContext {
}
