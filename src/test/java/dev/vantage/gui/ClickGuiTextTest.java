/*
 * Drives the opened ClickGui through Host's scripted input to check its texts: typing into the
 * command-prefix field changes CommandLine.prefix, the Configs footer names a pending import, and
 * infoTip labels a count. Each test restores any shared setting it changed in finally, and close()
 * resets the screen and animations.
 */
package dev.vantage.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vantage.Host;
import dev.vantage.core.ConfigShare;
import dev.vantage.core.Modules;
import dev.vantage.core.command.CommandLine;
import dev.vantage.module.client.ClickGuiModule;
import dev.vantage.module.finder.SeedCrack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The menu's own texts and fields. */
class ClickGuiTextTest {

    /**
     * Animations go off first so the menu is drawn whole at once and the clicks that follow find
     * their targets.
     */
    private static void menu() throws InterruptedException {
        Modules.get(ClickGuiModule.class).animations.set(false);
        Host.say(":key RIGHT_SHIFT");
        Thread.sleep(160); // keys typed right after opening are ignored
    }

    @AfterEach
    void close() {
        Host.start().method_1507(null);
        Modules.get(ClickGuiModule.class).animations.set(true);
    }

    @Test
    void theCommandPrefixCanBeTypedInItsField() throws Exception {
        var mc = Host.start();
        menu();
        Host.click("Settings");
        // Ten method_25401 calls at (200, 120) with -1 come before the "." field can be clicked.
        for (int i = 0; i < 10; i++) mc.field_1755.method_25401(200, 120, 0, -1);
        Host.click(".");
        Host.say(":type !");
        try {
            assertEquals('!', CommandLine.prefix());
        } finally {
            Modules.get(ClickGuiModule.class).commandPrefix.set(".");
        }
    }

    @Test
    void withAnImportPendingTheFooterSaysEnterSavesTheImport() throws Exception {
        Host.start();
        menu();
        Host.click("Configs");
        String[] code = new String[1];
        // Routes ConfigShare's clipboard through a one-slot array, so Export current writes the
        // code there and Import from clipboard reads that same code back.
        ConfigShare.clipSet = s -> code[0] = s;
        ConfigShare.clipGet = () -> code[0];
        try {
            Host.click("Export current");
            Host.click("Import from clipboard");
            Host.say(":type Mine");
            assertTrue(Host.screenText().contains("Enter saves the import as \"Mine\"  ·  esc clears"), Host.screenText().toString());
        } finally {
            ConfigShare.pending = null;
            ConfigShare.clipSet = null;
            ConfigShare.clipGet = null;
        }
    }

    @Test
    void theSeedCrackerCountHasItsNoun() {
        Host.start();
        // infoTip puts the count first, then the noun and the module name in parentheses: "2/6"
        // becomes "2/6 found/needed (Seed Cracker)".
        assertEquals("2/6 found/needed (Seed Cracker)", ClickGui.infoTip(Modules.get(SeedCrack.class), "2/6"));
    }
}
