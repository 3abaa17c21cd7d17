// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A crash. */
public class class_148 extends RuntimeException {
    public class_148(class_128 report) { super(report.message(), report.cause()); }
}
