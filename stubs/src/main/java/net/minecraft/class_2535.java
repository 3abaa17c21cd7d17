// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** The connection to the server: the packets sent on it. */
public class class_2535 {
    private final List<class_2596<?>> sent = new ArrayList<>();

    public class_2598 method_36122() { return class_2598.field_11941; }

    /**
     * Only records the packet here; callbacks and flush are ignored.
     */
    public void method_52906(class_2596<?> packet, class_7648 callbacks, boolean flush) { sent.add(packet); }

    public List<class_2596<?>> sent() { return sent; }
}
