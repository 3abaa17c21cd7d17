package dev.vantage.module.finder;

import dev.vantage.Host;
import org.junit.jupiter.api.Test;

class ZzProbeTest {
    @Test
    void probe() {
        Host.start();
        System.out.println("P1 " + Host.say(".toggle base-finder"));
        System.out.println("P2 " + Host.say(".set base-finder stash-finder on"));
        System.out.println("P3 " + Host.say(".set base-finder structures off"));
        System.out.println("P4 " + Host.screenText());
        for (var m : dev.vantage.core.Modules.everything()) if (m.isEnabled()) System.out.println("ON " + m.name + " " + m.id);
        System.out.println("P5 " + Host.say(".set base-finder stash-finder off"));
        System.out.println("P6 " + Host.say(".toggle base-finder"));
        System.out.println("P7 " + Host.say(".toggle stash-finder"));
        System.out.println("P8 " + Host.say(".toggle stash-finder"));
    }
}
