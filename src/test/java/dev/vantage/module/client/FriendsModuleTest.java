/*
 * Checks that the nearby-friend prompt names the key the shared friends module is bound to, by
 * setting the bind to mouse button 4 and restoring the previous bind whatever the outcome.
 */
package dev.vantage.module.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vantage.Host;
import dev.vantage.core.Modules;

import org.junit.jupiter.api.Test;

class FriendsModuleTest {
    @Test
    void theNearbyPromptNamesTheKeyFriendsIsBoundTo() {
        Host.start();
        FriendsModule m = Modules.get(FriendsModule.class);
        int was = m.bind;
        m.bind = -103; // mouse button 4
        try {
            String t = FriendsModule.promptText("Alex");
            assertTrue(t.contains("press MOUSE4"), t);
        } finally {
            m.bind = was;
        }
    }
}
