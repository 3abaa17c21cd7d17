// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** Limb swing animation state. */
public class class_8080 {
    private float pos, speed;

    public void method_48568(float move, float mul, float scale) {
        speed += (Math.min(move * mul, 1f) - speed) * 0.4f;
        pos += speed * scale;
    }

    public float method_48569() { return pos; }

    public void method_61433() { pos = speed = 0; }
}
