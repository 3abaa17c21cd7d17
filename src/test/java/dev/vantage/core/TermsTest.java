/*
 * Checks that Terms.confirmed holds for no first value, a "yes" line and a line with the current
 * PresenceConsent.VERSION.
 */
package dev.vantage.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TermsTest {
    @Test
    void aPresenceYesAsPresenceWritesItConfirmsTheTerms() {
        assertTrue(Terms.confirmed(null, "yes\n", PresenceConsent.VERSION + "\n"));
    }
}
