/*
 * Checks that Ids.of turns a display name into a lowercase dashed id, that Ids.valid accepts only
 * that shape, and that every registered module and its saved settings carry distinct valid ids.
 */
package dev.vantage.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.vantage.Host;
import dev.vantage.setting.Setting;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class IdsTest {
    @Test
    void namesGiveDashedIdsAndANameWithoutLettersGivesNone() {
        assertEquals("storage-esp", Ids.of("Storage ESP"));
        // Outer spaces are dropped, a run of spaces becomes one dash, "!" is removed and letters
        // are lowercased: " 3D  Hand!" becomes "3d-hand".
        assertEquals("3d-hand", Ids.of(" 3D  Hand!"));
        assertEquals("storage-esp", Ids.of(Ids.of("Storage ESP")));
        // The parenthesised suffix stays in the id, so the two modules do not collide.
        assertNotEquals(Ids.of("Tracers"), Ids.of("Tracers (by hand)"));
        assertTrue(Ids.valid("3d-hand"));
        assertFalse(Ids.valid("storage--esp") || Ids.valid("-esp") || Ids.valid("Esp") || Ids.valid(""));
        // A name with no letters or digits throws instead of giving an empty id.
        assertThrows(IllegalArgumentException.class, () -> Ids.of(" -- ! "));
    }

    @Test
    void everyRegisteredModuleAndSavedSettingHasItsOwnValidId() {
        Host.start();
        Set<String> modules = new HashSet<>();
        for (Module m : Modules.everything()) {
            assertTrue(Ids.valid(m.id) && modules.add(m.id), m.name);
            Set<String> saved = new HashSet<>();
            for (Setting<?> s : m.settings) {
                assertTrue(Ids.valid(s.id()) && !s.id().equals("unnamed"), m.name + " > " + s.name);
                // Only settings whose save is not JSON null must be unique within a module;
                // "unnamed" is never accepted as an id.
                if (!s.save().isJsonNull()) assertTrue(saved.add(s.id()), m.name + " > " + s.name);
            }
        }
    }
}
