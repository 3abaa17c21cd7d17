// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** The texture manager: textures registered by id. */
public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    public void method_4615(class_2960 id) { textures.remove(id); }

    public void method_4616(class_2960 id, class_1044 texture) { textures.put(id, texture); }

    /** Host side: the texture registered under the id, or null. */
    public class_1044 texture(class_2960 id) { return textures.get(id); }

    /** Host side: every id a texture is registered under. */
    public java.util.Set<class_2960> ids() { return textures.keySet(); }
}
