// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The game options: key bindings and values. */
public class class_315 {
    public final class_304 field_1894 = new class_304("key.forward", 87, class_304.class_11900.field_62556);
    public final class_304 field_1913 = new class_304("key.left", 65, class_304.class_11900.field_62556);
    public final class_304 field_1881 = new class_304("key.back", 83, class_304.class_11900.field_62556);
    public final class_304 field_1849 = new class_304("key.right", 68, class_304.class_11900.field_62556);
    public final class_304 field_1903 = new class_304("key.jump", 32, class_304.class_11900.field_62556);
    public final class_304 field_1832 = new class_304("key.sneak", 340, class_304.class_11900.field_62556);
    public final class_304 field_1867 = new class_304("key.sprint", 341, class_304.class_11900.field_62556);
    /**
     * The game binds attack and use to mouse buttons of its mouse key type. Here they get the
     * codes -100 and -99, which class_304 counts as unbound.
     */
    public final class_304 field_1886 = new class_304("key.attack", -100, class_304.class_11900.field_62556);
    public final class_304 field_1904 = new class_304("key.use", -99, class_304.class_11900.field_62556);
    public final class_304 field_1869 = new class_304("key.drop", 81, class_304.class_11900.field_62556);
    public final class_304 field_1831 = new class_304("key.swapOffhand", 70, class_304.class_11900.field_62556);
    public final class_304 field_1907 = new class_304("key.playerlist", 258, class_304.class_11900.field_62556);
    public boolean field_1837 = true, field_1842, field_1914, field_21840;
    public class_1157 field_1875 = class_1157.field_5653;
    private class_5498 perspective = class_5498.field_26664;
    private final class_7172<Integer> fov = new class_7172<>(70), viewDistance = new class_7172<>(12), maxFps = new class_7172<>(120);
    private final class_7172<Boolean> vsync = new class_7172<>(true);
    private final class_7172<Double> gamma = new class_7172<>(0.5), glintSpeed = new class_7172<>(0.5);
    private final class_7172<class_4066> particles = new class_7172<>(class_4066.field_18197);
    private final class_7172<class_4063> clouds = new class_7172<>(class_4063.field_18164);

    public class_7172<Integer> method_41808() { return fov; }

    public class_7172<Integer> method_42503() { return viewDistance; }

    public class_7172<Integer> method_42524() { return maxFps; }

    public class_7172<Boolean> method_42433() { return vsync; }

    public class_7172<Double> method_42473() { return gamma; }

    public class_7172<Double> method_48580() { return glintSpeed; }

    public class_7172<class_4066> method_42475() { return particles; }

    public class_7172<class_4063> method_42528() { return clouds; }

    /**
     * Returns the option as set, while the game's caps it at the view distance a server sends.
     */
    public int method_38521() { return viewDistance.method_41753(); }

    public class_5498 method_31044() { return perspective; }

    public void method_31043(class_5498 p) { perspective = p; }

    public boolean method_1639() { return false; }

    public void method_49598(class_3283 packs) {}
}
