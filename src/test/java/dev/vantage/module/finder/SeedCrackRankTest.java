/*
 * Checks that ranking can be asked for again once an outside cracker has reported done. The test
 * adds village evidence and flushes the stores so the evidence file is on disk. It then writes a
 * result file beside it with the evidence's stamp and one structure seed. Status must then read
 * done, and rank must start over. The finally block clears the crack, deletes the written result
 * and puts the grass back over the ore row.
 */
package dev.vantage.module.finder;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dev.vantage.Host;
import dev.vantage.core.Config;
import dev.vantage.core.store.Stores;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class SeedCrackRankTest {
    @Test
    void rankRunsAgainAfterTheCrackerIsDone() throws Exception {
        Host.start();
        for (int x = 2; x < 10; x++) Host.say("/setblock " + x + " -61 4 coal_ore");
        Path result = null;
        try {
            Host.say(".crack add village 0 0");
            Stores.flush();
            Path evidence;
            try (var files = Files.list(Config.dir().resolve("crack"))) {
                evidence = files.filter(p -> p.toString().endsWith("-evidence.json")).findFirst().orElseThrow();
            }
            long stamp = JsonParser.parseString(Files.readString(evidence)).getAsJsonObject().get("stamp").getAsLong();
            result = Path.of(evidence.toString().replace("-evidence.json", "-result.json"));
            Files.writeString(result, "{\"stamp\": " + stamp + ", \"status\": \"done\", \"structureSeedCount\": 1,"
                + " \"structureSeeds\": [12345], \"confirmedSeeds\": []}");
            List<String> done = Host.say(".crack status");
            assertTrue(done.stream().anyMatch(l -> l.contains("Cracker done")), done.toString());
            List<String> again = Host.say(".crack rank");
            // With one structure seed in the result, the first reply line must name 65536
            // candidates.
            assertTrue(again.get(0).contains("Ranking 65536 candidates"), again.toString());
        } finally {
            Host.say(".crack clear");
            if (result != null) Files.deleteIfExists(result);
            for (int x = 2; x < 10; x++) Host.say("/setblock " + x + " -61 4 grass_block");
        }
    }
}
