/*
 * Checks the seed-crack path in a world whose seed the caller passes in, logging each result as a
 * SEED PASS, FAIL or INFO line without keeping a tally.
 */
package dev.vantage;

import dev.vantage.core.Modules;
import dev.vantage.core.SeedCheck;
import dev.vantage.core.SeedCrackScore;
import dev.vantage.core.Vantage;
import dev.vantage.module.finder.SeedCoal;
import dev.vantage.module.finder.SeedCrack;

import net.minecraft.class_310;

/**
 * The seed run's last step: the seed-crack path in the known-seed world. The login hash must
 * take the seed and refuse its neighbours, the coal grade must single the seed out against two
 * wrong ones, and structure evidence must be taken once and refused when repeated or unknown.
 */
final class SeedCrackTest {
    private SeedCrackTest() {}

    private static void log(String kind, String msg) {
        Vantage.LOG.info("SEED {} {}", kind, msg);
    }

    static void run(class_310 mc, long seed) {
        log(SeedCheck.matches(seed) ? "PASS" : "FAIL", "login hash matches seed " + seed);
        // The two wrong seeds lie close to the right one, one above it and one with a fixed
        // constant XORed in, so the hash must tell near seeds apart.
        log(!SeedCheck.matches(seed + 1) && !SeedCheck.matches(seed ^ 0x5deece66dL) ? "PASS" : "FAIL",
                "login hash refuses two wrong seeds");

        // The coal grade, as the module's check and ranking use it.
        SeedCoal sc = Modules.get(SeedCoal.class);
        // Real coal is collected once and the same sample is scored for the right seed and both
        // wrong ones, each with 40, so only the seed differs between the three scores.
        SeedCrackScore.Real real = SeedCrackScore.collect(mc.field_1687, mc.field_1724.method_31476(), 8);
        SeedCrackScore.Score s = SeedCrackScore.score(sc, seed, real, 40);
        SeedCrackScore.Score c1 = SeedCrackScore.score(sc, seed + 1, real, 40);
        SeedCrackScore.Score c2 = SeedCrackScore.score(sc, seed ^ 0x5deece66dL, real, 40);
        // verdict grades its first score against the other two; further down, the order is swapped
        // to grade a wrong seed against the right one and the other wrong one.
        String verdict = SeedCrackScore.verdict(s, c1, c2);
        log("INFO", String.format("exposed coal %d in %d chunks; seed %d hit (%.0f%%), controls %d and %d",
                real.total(), s.chunksUsed(), s.hit(), s.rate() * 100, c1.hit(), c2.hit()));
        // Below 8 for s.real() the grade is only logged as INFO, neither passed nor failed.
        if (s.real() < 8) log("INFO", "grade skipped: " + verdict);
        else {
            log(verdict.equals("looks RIGHT") ? "PASS" : "FAIL", "coal grade of the right seed: " + verdict);
            log(SeedCrackScore.verdict(c1, s, c2).equals("looks WRONG") ? "PASS" : "FAIL",
                    "coal grade of a wrong seed: " + SeedCrackScore.verdict(c1, s, c2));
        }

        // The module's check joins both signals in its answer.
        SeedCrack crack = Modules.get(SeedCrack.class);
        String right = crack.check(seed);
        // The check for seed + 1 must answer with "does not match".
        String wrong = crack.check(seed + 1);
        log(right.contains("login hash MATCHES") ? "PASS" : "FAIL", "crack check " + right);
        log(wrong.contains("does not match") ? "PASS" : "FAIL", "crack check " + wrong);

        // Structure evidence around the player: taken once, a repeat and an unknown type refused.
        int cx = mc.field_1724.method_31476().field_9181, cz = mc.field_1724.method_31476().field_9180;
        // info is logged before and after, so the log shows what the accepted evidence changed.
        String before = crack.info();
        // A null answer means the evidence was taken. The repeat is given one chunk over with a
        // different last argument and must still be refused with a message starting "already".
        String first = crack.addStructure("village", cx, cz, 2);
        String again = crack.addStructure("village", cx + 1, cz, 0);
        String odd = crack.addStructure("castle", cx, cz, 2);
        log(first == null ? "PASS" : "FAIL", "village evidence taken: " + before + " -> " + crack.info());
        log(again != null && again.startsWith("already") ? "PASS" : "FAIL", "repeat refused: " + again);
        log(odd != null && odd.startsWith("unknown type") ? "PASS" : "FAIL", "unknown type refused");
    }
}
