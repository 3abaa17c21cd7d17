/*
 * Drives the pet module through real ticks, then checks where it stands and what it draws. Both
 * tests unlock the module with betaForTest before enabling it. In finally they disable it and call
 * betaForTest again with null where setup passed true, so the shared module's state does not carry
 * into other tests.
 */
package dev.vantage.module.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vantage.Host;
import dev.vantage.core.Modules;
import dev.vantage.module.render.EspStyle;
import dev.vantage.render.R3;

import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class PetTest {
    @ParameterizedTest
    @ValueSource(strings = {"Real Fox", "Spirit Fox"})
    void theFoxKindsDrawThemselvesBesideThePlayer(String kind) {
        class_310 mc = Host.start();
        Pet pet = Modules.get(Pet.class);
        Modules.betaForTest(pet, true, true);
        pet.type.set(kind);
        pet.setEnabled(true);
        try {
            // Thirty ticks give the pet time to settle near the player before its position is
            // read.
            Main.ticks(30);
            double[] at = pet.pos();
            double dx = at[0] - mc.field_1724.method_23317(), dz = at[2] - mc.field_1724.method_23321();
            assertTrue(Math.sqrt(dx * dx + dz * dz) < 3, "the pet keeps to the player");

            // A fresh R3 built from the current camera, partial tick 0.5 and the ESP style
            // snapshot collects only the pet's geometry, so a count above zero means this kind
            // drew something.
            R3 r = new R3(mc.field_1773.method_19418(), 0.5f, EspStyle.snapshot());
            r.from(pet);
            pet.onRender3D(r);
            assertTrue(r.quadCount() > 0, kind + " added no geometry");
        } finally {
            pet.setEnabled(false);
            Modules.betaForTest(pet, true, null);
        }
    }

    @Test
    void itWalksAfterYouOnTopOfTheGrassAndSitsWhenYouStandStill() {
        class_310 mc = Host.start();
        Pet pet = Modules.get(Pet.class);
        Modules.betaForTest(pet, true, true);
        pet.setEnabled(true);
        try {
            Main.ticks(30);
            double walked = Pet.walked;
            int snaps = Pet.snaps;
            Host.say("/tp 8.5 -60 16.5"); // 8 blocks on, the way you face, then standing still
            Main.ticks(200);
            double[] at = pet.pos();
            assertEquals(-60, at[1], 1e-6, "the pet stands on top of the grass");
            double dx = at[0] - mc.field_1724.method_23317(), dz = at[2] - mc.field_1724.method_23321();
            assertTrue(Math.sqrt(dx * dx + dz * dz) < 3, "the pet caught up");
            // Walked must grow by more than 5 while snaps stays unchanged, which separates walking
            // the 8 blocks from jumping straight to the player.
            assertTrue(Pet.walked - walked > 5 && Pet.snaps == snaps, "it walked there");
            assertTrue(pet.isSitting(), "it sits while you stand still");
        } finally {
            Host.say("/tp 8.5 -60 8.5");
            pet.setEnabled(false);
            Modules.betaForTest(pet, true, null);
        }
    }
}
