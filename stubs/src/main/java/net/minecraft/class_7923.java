// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** The game's registries. */
public final class class_7923 {
    public static final class_7922<class_2248> field_41175 = new class_7922<>();
    public static final class_7922<class_1299<?>> field_41177 = new class_7922<>();
    public static final class_7922<class_1792> field_41178 = new class_7922<>();
    public static final class_7922<class_2591<?>> field_41181 = new class_7922<>();

    static {
        // Registering happens as the holders load; a holder already loading (it touched a registry first) is skipped.
        for (String holder : new String[] {"class_2246", "class_1299", "class_1802", "class_2591"}) {
            try {
                Class.forName("net.minecraft." + holder);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
