// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.Set;

/** A named tag; the stand-in lists its members' ids. */
public final class class_6862<T> {
    private final class_2960 id;
    private final Set<String> members;

    public class_6862(String id, String... members) {
        this.id = class_2960.method_12829(id);
        this.members = Set.of(members);
    }

    public boolean contains(class_2960 member) { return member != null && members.contains(member.method_12832()); }

    /**
     * Gives #id here; the game's tag key prints its registry too.
     */
    @Override
    public String toString() { return "#" + id; }
}
