// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** What the world renderer draws this frame. */
public class class_11658 {
    public final List<class_10017> field_61735 = new ArrayList<>();
}
