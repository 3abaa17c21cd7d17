package dev.vantage.gui;

import dev.vantage.Host;
import dev.vantage.core.Modules;
import dev.vantage.module.client.ClickGuiModule;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;

class ZzScratchTest {
    @Test
    void look() {
        Host.start();
        Modules.get(ClickGuiModule.class).animations.set(false);
        ClickGui.expand(Modules.get(ClickGuiModule.class));
        Host.say(":key RIGHT_SHIFT");
        Main.frame();
        for (var d : Main.lastScreen()) System.out.println("DRAWN " + d.x() + "," + d.y() + " " + d.text());
        Host.click("Client");
        Main.frame();
        for (var d : Main.lastScreen()) System.out.println("DRAWN2 " + d.x() + "," + d.y() + " " + d.text());
        Host.click("Configs");
        Main.frame();
        for (var d : Main.lastScreen()) System.out.println("DRAWN3 " + d.x() + "," + d.y() + " " + d.text());
    }
}
