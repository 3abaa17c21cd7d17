/*
 * Sets the command prefix to "!", checks that the usage hints in three commands' replies quote
 * "!", then restores "." using the new prefix, because the old one no longer works.
 */
package dev.vantage.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vantage.Host;

import org.junit.jupiter.api.Test;

class PrefixRepliesTest {
    @Test
    void repliesThatSayWhatToTypeUseTheCurrentPrefix() {
        Host.start();
        Host.say(".prefix !");
        try {
            assertTrue(Host.say("!hud hide").get(0).contains("!hud hide <panel>. !hud list"));
            assertTrue(Host.say("!debug radar").get(0).contains("!debug radar on"));
            assertTrue(Host.say("!config save").get(0).contains("Use !config save <name>"));
        } finally {
            Host.say("!prefix .");
        }
    }
}
