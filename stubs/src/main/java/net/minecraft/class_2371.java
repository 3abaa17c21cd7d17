// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A fixed-size list. */
public class class_2371<E> extends java.util.ArrayList<E> {
}
