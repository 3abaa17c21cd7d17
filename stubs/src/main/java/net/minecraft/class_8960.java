// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_8960 extends class_2248 {
    public static final class_2754<class_8967> field_47349 = class_2754.of("trial_spawner_state", class_8967.class);

    public class_8960(String id) { super(id); }
}
