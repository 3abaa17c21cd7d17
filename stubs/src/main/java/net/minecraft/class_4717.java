// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

public class class_4717 {
    public class_342 field_21599;
    public java.util.concurrent.CompletableFuture field_21611;
    public void method_23934() {}
}
