// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public record class_7712(class_7699 comp_1011) {
    public static final class_7712 field_40260 = new class_7712(new class_7699());
}
