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

import dev.vantage.Host;
import dev.vantage.module.client.FriendsModule;
import dev.vantage.module.cosmetic.ColorGrading;
import dev.vantage.module.cosmetic.HandAura;
import dev.vantage.module.cosmetic.MotionBlur;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import org.junit.jupiter.api.Test;

/** The mod's own resources: what the code names ships with it. */
class ResourcesTest {
    private static boolean ships(String path) {
        return ResourcesTest.class.getClassLoader().getResource(path) != null;
    }

    @Test
    void everyPostPassShaderShipsWithTheMod() throws Exception {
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
        assertNotNull(FriendsModule.ADD_NEAREST);
        JsonObject lang;
        try (var in = new InputStreamReader(ResourcesTest.class.getResourceAsStream("/assets/vantage/lang/en_us.json"), StandardCharsets.UTF_8)) {
            lang = JsonParser.parseReader(in).getAsJsonObject();
        }
        for (class_304 k : KeyBindingHelper.REGISTERED) assertTrue(lang.has(k.name()), k.name());
    }

    @Test
    void theMixinConfigListsEveryMixin() throws Exception {
        JsonObject config;
        try (var in = new InputStreamReader(ResourcesTest.class.getResourceAsStream("/vantage.mixins.json"), StandardCharsets.UTF_8)) {
            config = JsonParser.parseReader(in).getAsJsonObject();
        }
        List<String> listed = new ArrayList<>();
        config.getAsJsonArray("client").forEach(e -> listed.add(e.getAsString()));
        for (String name : listed) Class.forName("dev.vantage.mixin." + name);
        var dir = java.nio.file.Path.of(ResourcesTest.class.getResource("/dev/vantage/mixin/").toURI());
        try (var files = java.nio.file.Files.walk(dir)) {
            for (var f : files.filter(p -> p.toString().endsWith("Mixin.class") || p.toString().endsWith("Accessor.class")
                || p.toString().endsWith("Invoker.class")).filter(p -> !p.getFileName().toString().contains("$")).toList()) {
                String rel = dir.relativize(f).toString().replace('/', '.').replace(".class", "");
                assertTrue(listed.contains(rel), rel);
            }
        }
    }
}
