// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** A world's summary, read from its folder: a survival world named after the folder. */
public class class_34 {
    private final Path dir;
    private final long lastPlayed;

    class_34(Path dir) {
        this.dir = dir;
        long t;
        try {
            t = Files.getLastModifiedTime(dir).toMillis();
        } catch (IOException e) {
            t = 0;
        }
        lastPlayed = t;
    }

    public class_1934 method_247() { return class_1934.field_9215; }
    public String method_248() { return dir.getFileName().toString(); }
    public long method_249() { return lastPlayed; }
    public String method_252() { return method_248(); }
    public boolean method_257() { return false; }
    public class_5250 method_258() { return class_2561.method_43470(class_155.method_16673().comp_4025()); }
    public java.nio.file.Path method_27020() { return dir.resolve("icon.png"); }
    public boolean method_27021() { return false; }
    public class_2561 method_54551() { return class_2561.method_43471("selectWorld.select"); }
    public boolean method_54552() { return true; }
    public boolean method_54553() { return true; }
    public boolean method_54555() { return true; }
}
