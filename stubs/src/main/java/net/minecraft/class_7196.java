// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.main.Main;

/** Starts integrated servers: each world is the stand-in server's flat world, its folder under saves/. */
public class class_7196 {
    private static Path save(String name) { return FabricLoader.getInstance().getGameDir().resolve("saves").resolve(name); }

    /** Creates the world's folder and joins it as singleplayer. */
    public void method_41895(String name, class_1940 info, class_5285 options, Function<class_7225.class_7874, class_7723> preset, class_437 parent) {
        try {
            // info, options, preset and parent are ignored here; the game builds the world from
            // them.
            Files.createDirectories(save(name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Main.join(new class_1132(name, save(name)), null);
    }

    /** Opens a saved world as singleplayer; with no such folder, cancels. */
    public void method_57784(String name, Runnable onCancel) {
        if (Files.isDirectory(save(name))) Main.join(new class_1132(name, save(name)), null);
        else onCancel.run();
    }
}
