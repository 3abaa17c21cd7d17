// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_4776 extends class_4865 {
    public class_4776(String id) { super(id); }
}
