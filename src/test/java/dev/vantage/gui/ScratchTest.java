package dev.vantage.gui;

import dev.vantage.Host;
import org.junit.jupiter.api.Test;

class ScratchTest {
    @Test
    void look() {
        var mc = Host.start();
        Host.say(":key RIGHT_SHIFT");
        net.minecraft.client.main.Main.frame();
        for (var d : net.minecraft.client.main.Main.lastScreen()) System.out.println("SCR " + d);
        Host.click("Friends");
        System.out.println("SCREEN " + mc.field_1755);
        net.minecraft.client.main.Main.frame();
        for (var d : net.minecraft.client.main.Main.lastScreen()) System.out.println("SCR2 " + d);
    }
}
