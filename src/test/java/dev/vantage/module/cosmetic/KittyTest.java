/*
 * Runs a real frame in each camera mode and reads Kitty's static drawn counter, which must be
 * above zero in third person and exactly zero in first person; the camera mode is global client
 * state, so the saved mode is written back in finally.
 */
package dev.vantage.module.cosmetic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vantage.Host;

import net.minecraft.class_310;
import net.minecraft.class_5498;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

class KittyTest {
    @Test
    void eachWorldFrameSeatsTheCatOnThePlayerInThirdPerson() {
        class_310 mc = Host.start();
        class_5498 was = mc.field_1690.method_31044();
        try {
            mc.field_1690.method_31043(class_5498.field_26665);
            Main.frame();
            assertTrue(Kitty.drawn > 0);

            mc.field_1690.method_31043(class_5498.field_26664);
            Main.frame();
            assertEquals(0, Kitty.drawn); // first person: it would sit in the camera
        } finally {
            mc.field_1690.method_31043(was);
        }
    }
}
