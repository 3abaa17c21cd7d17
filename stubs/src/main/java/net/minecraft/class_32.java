// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/** The saves folder; the stand-in has no saves. */
public class class_32 {
    public class_7410 method_235() { return new class_7410(); }

    public CompletableFuture<List<class_34>> method_43417(class_7410 levels) { return CompletableFuture.completedFuture(List.of()); }

    public class_5143 method_27002(String name) throws IOException { throw new IOException("no such save: " + name); }

    public class_5143 method_52236(String name) throws IOException { return method_27002(name); }

    public static class class_5143 implements AutoCloseable {
        public void method_27015() {}

        public void method_54532() {}

        @Override
        public void close() throws IOException {}
    }

    public static class class_7410 {
        public boolean method_43421() { return true; }
    }
}
