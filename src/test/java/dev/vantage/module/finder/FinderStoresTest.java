package dev.vantage.module.finder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.vantage.Hook;
import dev.vantage.Host;
import dev.vantage.core.Config;
import dev.vantage.core.Modules;
import dev.vantage.core.store.Stores;
import dev.vantage.module.render.ItemEsp;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_9290;
import net.minecraft.class_9334;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/** The files the finders, the seed modules and Item ESP keep, per server where they say so. */
class FinderStoresTest {
    private static String read(String name) throws Exception {
        Stores.flush();
        return Files.readString(Config.dir().resolve(name));
    }

    @Test
    void aWaypointAddedHereIsFiledUnderTheServer() throws Exception {
        class_310 mc = Host.start();
        Waypoints wp = Modules.get(Waypoints.class);
        int before = wp.list().size();
        Hook.press(wp, "Add here");
        try {
            JsonArray saved = JsonParser.parseString(read("waypoints/localhost.json")).getAsJsonArray();
            assertEquals(before + 1, saved.size());
            JsonObject w = saved.get(before).getAsJsonObject();
            assertEquals(mc.field_1724.method_24515().method_10263(), w.get("x").getAsInt());
            assertEquals(mc.field_1724.method_24515().method_10264(), w.get("y").getAsInt());
            assertEquals("Point " + (before + 1), w.get("name").getAsString());
        } finally {
            wp.remove(wp.list().get(before));
        }
        assertEquals(before, JsonParser.parseString(read("waypoints/localhost.json")).getAsJsonArray().size());
    }

    @Test
    void aSeedAndItsDistrustMarkAreKeptPerServer() throws Exception {
        Host.start();
        SeedCoal ores = Modules.get(SeedCoal.class);
        boolean was = ores.isEnabled();
        ores.setEnabled(true);
        Main.ticks(1);
        try {
            Host.say(".set seed-ores seed 8675309");
            Host.say(".set seed-ores mark-server-unverified on");
            assertEquals("8675309", JsonParser.parseString(read("seeds.json")).getAsJsonObject().get("localhost").getAsString());
            assertTrue(JsonParser.parseString(read("seed-unverified.json")).getAsJsonObject().get("localhost").getAsBoolean());
        } finally {
            ores.markUnverified.set(false);
            ores.seed.set("");
            ores.setEnabled(was);
        }
        assertTrue(JsonParser.parseString(read("seeds.json")).getAsJsonObject().isEmpty());
    }

    @Test
    void aPriceLearnedFromAStacksLoreIsSaved() throws Exception {
        class_310 mc = Host.start();
        ItemEsp esp = Modules.get(ItemEsp.class);
        boolean was = esp.isEnabled();
        Host.say("/summon item 9 -60 10");
        class_1542 item = null;
        for (class_1297 e : mc.field_1687.method_18112()) if (e instanceof class_1542 i) item = i;
        try {
            // the server's item data: a stack of bottles whose lore states its worth
            class_1799 stack = new class_1799(class_1802.field_8287, 4);
            stack.set(class_9334.field_49632, new class_9290(List.of(class_2561.method_43470("Worth: $2,000"))));
            item.setStack(stack);
            esp.setEnabled(true);
            Main.ticks(45); // a learning pass every 40 ticks
            assertEquals(500.0, JsonParser.parseString(read("worth.json")).getAsJsonObject().get("minecraft:experience_bottle").getAsDouble());
        } finally {
            esp.setEnabled(was);
            mc.field_1687.remove(item.method_5628());
        }
    }
}
