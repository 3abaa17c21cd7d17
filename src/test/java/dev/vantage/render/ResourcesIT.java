/*
 * Opens the built mod jar and checks that the resources the code names are present in it. The jar
 * is opened once, from the vantage.jar system property, before all tests and closed after them.
 * ships tests for an entry and read opens one as UTF-8 text. Some tests start the game to collect
 * names at run time: loaded textures, sidebar icons and registered keys. Others take names by
 * reflection or from shipped JSON and match them against the jar's entries.
 */
package dev.vantage.render;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import dev.vantage.Host;
import dev.vantage.core.Category;
import dev.vantage.core.Modules;
import dev.vantage.gui.ClickGui;
import dev.vantage.gui.Icons;
import dev.vantage.gui.VantageLoading;
import dev.vantage.module.client.ClickGuiModule;
import dev.vantage.module.client.FriendsModule;
import dev.vantage.module.cosmetic.ColorGrading;
import dev.vantage.module.cosmetic.HandAura;
import dev.vantage.module.cosmetic.MotionBlur;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The mod's own resources: what the code names ships in the built jar (run by failsafe after
 * packaging; vantage.jar is its path).
 */
class ResourcesIT {
    /**
     * Shared by every test; open and close run once for the class, so no test may close it.
     */
    private static ZipFile jar;

    @BeforeAll
    static void open() throws Exception { jar = new ZipFile(System.getProperty("vantage.jar")); }

    @AfterAll
    static void close() throws Exception { jar.close(); }

    /**
     * Only the entry's presence is checked, not its contents.
     */
    private static boolean ships(String path) {
        return jar.getEntry(path) != null;
    }

    private static InputStreamReader read(String path) throws Exception {
        // A missing path makes getEntry return null and getInputStream throw NullPointerException,
        // which fails the test; callers close the reader.
        return new InputStreamReader(jar.getInputStream(jar.getEntry(path)), StandardCharsets.UTF_8);
    }

    @Test
    @SuppressWarnings("unchecked")
    void everyTextureTheCodeLooksUpShipsWithTheMod() throws Exception {
        var mc = Host.start();
        // The loading overlay registers its sheets as vantage:load/<name>, read from textures/gui/load/.
        VantageLoading.render(new class_332(mc), mc, 0.5f, false, -1, -1, 1f);
        assertTrue(VantageLoading.enabled());
        // At least ten sheets must be registered, and each must ship as a .png under
        // textures/gui/, the place the comment above names.
        List<class_2960> load = mc.method_1531().ids().stream()
            .filter(id -> id.toString().startsWith("vantage:load/")).toList();
        assertTrue(load.size() >= 10, load.toString());
        for (class_2960 id : load)
            assertTrue(ships("assets/vantage/textures/gui/" + id.method_12832() + ".png"), id.toString());
        // Checked apart from the loop, which covers only the .png sheets.
        assertTrue(ships("assets/vantage/textures/gui/load/inter.adv"));

        // The menu's sidebar looks up an icon texture for every list and tab it draws.
        Modules.get(ClickGuiModule.class).animations.set(false);
        try {
            mc.method_1507(new ClickGui());
            Main.frame();
        } finally {
            mc.method_1507(null);
            Modules.get(ClickGuiModule.class).animations.set(true);
        }
        // Icons keeps its lookups in the static FOUND map, read by reflection. It must hold every
        // named list and tab and each Category's lower-case name, and each value must be non-null
        // and ship under assets/vantage/.
        Field found = Icons.class.getDeclaredField("FOUND");
        found.setAccessible(true);
        Map<String, class_2960> icons = (Map<String, class_2960>) found.get(null);
        assertTrue(icons.keySet().containsAll(List.of("active", "settings", "keybinds", "configs", "friends", "waypoints")), icons.toString());
        for (Category c : Category.values()) assertTrue(icons.containsKey(c.name().toLowerCase(Locale.ROOT)), c.name());
        for (var e : icons.entrySet()) {
            assertNotNull(e.getValue(), e.getKey());
            assertTrue(ships("assets/vantage/" + e.getValue().method_12832()), e.getKey());
        }
    }

    @Test
    void everyPostPassShaderShipsWithTheMod() throws Exception {
        // Each static PostPass field of the three cosmetic modules gives its shader id through
        // PostPass's shader field. At least nine ids are expected, and each must ship as a .fsh
        // fragment shader.
        List<class_2960> shaders = new ArrayList<>();
        for (Class<?> c : List.of(HandAura.class, ColorGrading.class, MotionBlur.class))
            for (Field f : c.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == PostPass.class) {
                    f.setAccessible(true);
                    Field shader = PostPass.class.getDeclaredField("shader");
                    shader.setAccessible(true);
                    shaders.add((class_2960) shader.get(f.get(null)));
                }
        shaders.add(class_2960.method_60655("vantage", "post/esp_outline"));  // EspOutline's own pass
        assertTrue(shaders.size() >= 9, shaders.toString());
        for (class_2960 id : shaders)
            assertTrue(ships("assets/vantage/shaders/" + id.method_12832() + ".fsh"), id.toString());
    }

    @Test
    void everyKeyTheModRegistersHasAnEnglishName() throws Exception {
        Host.start();
        // Reading this static field initialises FriendsModule, so any keys it registers at that
        // point are in REGISTERED before the loop.
        assertNotNull(FriendsModule.ADD_NEAREST);
        JsonObject lang;
        try (var in = read("assets/vantage/lang/en_us.json")) {
            lang = JsonParser.parseReader(in).getAsJsonObject();
        }
        for (class_304 k : KeyBindingHelper.REGISTERED) assertTrue(lang.has(k.name()), k.name());
    }

    @Test
    void itemEspsStockPriceTableShipsWithTheMod() throws Exception {
        JsonObject table;
        try (var in = read("assets/vantage/worth.json")) {
            table = JsonParser.parseReader(in).getAsJsonObject();
        }
        assertTrue(table.size() > 0);
        // Every price must be a number above zero; a non-numeric value makes getAsDouble throw and
        // fails the test.
        for (var e : table.entrySet()) assertTrue(e.getValue().getAsDouble() > 0, e.getKey());
    }

    @Test
    void theMixinConfigListsEveryMixin() throws Exception {
        JsonObject config;
        try (var in = read("vantage.mixins.json")) {
            config = JsonParser.parseReader(in).getAsJsonObject();
        }
        List<String> listed = new ArrayList<>();
        config.getAsJsonArray("client").forEach(e -> listed.add(e.getAsString()));
        // Class.forName throws for any listed name that has no class, so a stale entry fails the
        // test.
        for (String name : listed) Class.forName("dev.vantage.mixin." + name);
        String dir = "dev/vantage/mixin/";
        // Each top-level class in the mixin folder ending in Mixin, Accessor or Invoker must be
        // listed; names with $ are inner classes and are skipped. Names become package-relative
        // with dots: dev/vantage/mixin/a/BMixin.class becomes a.BMixin.
        for (var f : jar.stream().map(ZipEntry::getName).filter(n -> n.startsWith(dir) && !n.contains("$"))
            .filter(n -> n.endsWith("Mixin.class") || n.endsWith("Accessor.class") || n.endsWith("Invoker.class")).toList()) {
            String rel = f.substring(dir.length()).replace('/', '.').replace(".class", "");
            assertTrue(listed.contains(rel), rel);
        }
    }
}
