// Stand-in for the host (Fabric), not the real thing: only what the mod calls.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/** Reads the mod's fabric.mod.json from the class path; the game folder is -Dvantage.gameDir or ./run. */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Map<String, ModContainer> mods = new HashMap<>();
    private JsonObject modJson;

    /**
     * Knows only the mod whose fabric.mod.json comes first on the class path, plus minecraft;
     * Fabric loads every mod it finds.
     */
    private FabricLoader() {
        try {
            URL url = FabricLoader.class.getClassLoader().getResource("fabric.mod.json");
            if (url != null) {
                try (var in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    modJson = JsonParser.parseReader(in).getAsJsonObject();
                }
                String s = url.toString().substring(0, url.toString().length() - "fabric.mod.json".length());
                if (s.startsWith("jar:")) s = s.substring(4, s.length() - 2);
                Path origin = Path.of(new java.net.URI(s));
                String id = modJson.get("id").getAsString();
                mods.put(id, new ModContainer(id, modJson.get("version").getAsString(), origin));
            }
        } catch (Exception e) {
            throw new IllegalStateException("fabric.mod.json unreadable", e);
        }
        // Registers minecraft with a fixed version; Fabric reads it from the running game.
        mods.put("minecraft", new ModContainer("minecraft", "1.21.11", null));
    }

    public static FabricLoader getInstance() { return INSTANCE; }

    /** The mod's fabric.mod.json, for the host's start. */
    public JsonObject modJson() { return modJson; }

    public Path getGameDir() { return Path.of(System.getProperty("vantage.gameDir", "run")).toAbsolutePath(); }

    public Path getConfigDir() { return getGameDir().resolve("config"); }

    public boolean isModLoaded(String id) { return mods.containsKey(id); }

    public Optional<ModContainer> getModContainer(String id) { return Optional.ofNullable(mods.get(id)); }
}
