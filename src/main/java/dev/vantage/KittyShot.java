package dev.vantage;

import dev.vantage.core.Vantage;
import dev.vantage.module.cosmetic.Kitty;

import java.io.File;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_318;

/** Offline screenshot run for the kitty cosmetic: creates a fresh test world from
 *  the title screen, then shoots back, front and side views and quits.
 *  Inert unless the vantage.kittyshot property names an output directory.
 *
 *  With vantage.kittykind selecting the pet, the pet module is set up and the
 *  front view is aimed at the pet instead. */
final class KittyShot {
    private KittyShot() {
    }

    private static int step, wait;

    static void register() {
        if (System.getProperty("vantage.kittyshot") == null) return;
        ClientTickEvents.END_CLIENT_TICK.register(KittyShot::tick);
    }

    private static void shot(net.minecraft.class_310 mc, String file) {
        Vantage.LOG.info("KittyShot: {} quads {}", file, Kitty.drawn);
        class_318.method_22690(new File(System.getProperty("vantage.kittyshot")),
                file, mc.method_1522(), 1, m -> Vantage.LOG.info("KittyShot: {}", m.getString()));
    }

    /** pet run instead of the kitty run */
    private static final boolean PET = "".equals(System.getProperty("vantage.kittykind"));

    private static void aim(net.minecraft.class_310 mc) {
        double[] at = dev.vantage.core.Modules.get(dev.vantage.module.cosmetic.Pet.class).pos();
        if (at == null) return;
        double dx = at[0] - mc.field_1724.method_23317();
        double dy = at[1] + 0.3 - mc.field_1724.method_23320();   // a bit above the pet's position
        double dz = at[2] - mc.field_1724.method_23321();
        mc.field_1724.method_36456((float) Math.toDegrees(Math.atan2(-dx, dz)));
        mc.field_1724.method_36457((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    private static void tick(net.minecraft.class_310 mc) {
        if (wait > 0) {
            wait--;
            return;
        }
        switch (step) {
            case 0 -> {
                // wait for the title screen, then create a fresh test world
                if (!(mc.field_1755 instanceof net.minecraft.class_442)) return;
                mc.field_1690.method_42503().method_41748(4);
                mc.field_1690.method_41808().method_41748(30);
                var name = "kitty-test-" + System.currentTimeMillis();
                var ls = new net.minecraft.class_1940(name,
                        net.minecraft.class_1934.field_9220, false,
                        net.minecraft.class_1267.field_5801, true,
                        new net.minecraft.class_1928(net.minecraft.class_7712.field_40260.comp_1011()),
                        net.minecraft.class_7712.field_40260);
                mc.method_41735().method_41895(name, ls, new net.minecraft.class_5285(1L, false, false),
                        rl -> rl.method_46762(net.minecraft.class_7924.field_41250).method_46747(net.minecraft.class_5317.field_25054).comp_349().method_45546(), mc.field_1755);
                step = 1;
            }
            case 1 -> {
                if (mc.field_1724 == null || mc.field_1687 == null || mc.field_1755 != null) return;
                mc.field_1690.field_1842 = true;   // hide the HUD
                if (PET) {
                    // pet run: enable the pet module with the requested type
                    mc.field_1690.method_41808().method_41748(40);
                    var pm = dev.vantage.core.Modules.get(dev.vantage.module.cosmetic.Pet.class);
                    pm.type.set(System.getProperty("vantage.pettype", ""));
                    pm.size.set(1.0);
                    pm.setEnabled(true);
                }
                mc.field_1724.method_36456(20f);
                mc.field_1724.method_36457(12f);
                mc.field_1690.method_31043(net.minecraft.class_5498.field_26665);
                wait = 160;
                step = 2;
            }
            case 2 -> {
                shot(mc, "kitty-back.png");
                wait = 20;
                step = 3;
            }
            case 3 -> {
                if (PET) {
                    // front view: first person, aimed at the pet
                    mc.field_1690.method_31043(net.minecraft.class_5498.field_26664);
                    mc.field_1690.method_41808().method_41748(30);
                    aim(mc);
                    wait = 70;
                    step = 31;   // re-aim once more before the shot
                    break;
                }
                mc.field_1690.method_31043(net.minecraft.class_5498.field_26666);
                mc.field_1724.method_36457(5f);
                wait = 60;
                step = 4;
            }
            case 4 -> {
                shot(mc, "kitty-front.png");
                wait = 20;
                step = 5;
            }
            case 5 -> {
                if (PET) {
                    // side view from higher up while walking forward
                    mc.field_1690.method_41808().method_41748(75);
                    mc.field_1690.method_31043(net.minecraft.class_5498.field_26665);
                    mc.field_1724.method_36457(28f);
                    mc.field_1690.field_1894.method_23481(true);
                    wait = 110;
                    step = 6;
                    break;
                }
                mc.field_1690.method_31043(net.minecraft.class_5498.field_26665);
                mc.field_1724.method_36456(110f);
                // side: body runs across the screen, not tip-on
                mc.field_1724.field_6283 = 60f;
                mc.field_1724.method_36457(25f);
                wait = 40;
                step = 6;
            }
            case 6 -> {
                shot(mc, "kitty-side.png");
                mc.field_1690.field_1894.method_23481(false);
                wait = 20;
                step = 7;
            }
            case 31 -> {
                aim(mc);
                wait = 3;
                step = 4;
            }
            default -> mc.method_1592();
        }
    }
}
