// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/** A player. */
public class class_1657 extends class_1309 {
    public class_1723 field_7498 = new class_1723();
    public class_1703 field_7512 = field_7498;
    public int field_7520;
    private final GameProfile profile;
    private final class_1661 inventory = new class_1661();
    private final class_1656 abilities = new class_1656();

    public class_1657(class_1937 world, GameProfile profile) {
        super(class_1299.field_6097, world);
        this.profile = profile;
        setUuid(profile.id());
    }

    public GameProfile method_7334() { return profile; }

    @Override
    public class_2561 method_5477() { return class_2561.method_43470(profile.name()); }

    public class_1661 method_31548() { return inventory; }

    public class_1656 method_31549() { return abilities; }

    /**
     * Always 1, a fully charged attack, where the game grows it back after each swing.
     */
    public float method_7261(float delta) { return 1; }

    public void method_7346() { field_7512 = field_7498; }

    public void method_7355() {}
}
