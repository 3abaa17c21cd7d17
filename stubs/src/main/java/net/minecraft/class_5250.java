// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** A text with its own run, a style and appended siblings. */
public class class_5250 implements class_2561 {
    private final String text;
    private class_2583 style = class_2583.field_24360;
    private final List<class_2561> siblings = new ArrayList<>();

    class_5250(String text) { this.text = text; }

    public class_5250 method_10852(class_2561 t) { siblings.add(t); return this; }

    public class_5250 method_27693(String s) { return method_10852(class_2561.method_43470(s)); }

    public class_5250 method_27696(class_2583 s) { style = s; return this; }

    public class_5250 method_27692(class_124 f) { style = style.method_36139(f.color()); return this; }

    public class_5250 method_54663(int rgb) { style = style.method_36139(rgb); return this; }

    public class_2583 style() { return style; }

    @Override
    public String getString() {
        StringBuilder b = new StringBuilder(text);
        for (class_2561 s : siblings) b.append(s.getString());
        return b.toString();
    }

    @Override
    public <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 parent) {
        // The parent style is ignored here, so runs see only this text's own style; the game
        // merges this style onto the parent before visiting.
        Optional<T> r = text.isEmpty() ? Optional.empty() : visitor.accept(style, text);
        if (r.isPresent()) return r;
        for (class_2561 s : siblings) {
            r = s.method_27658(visitor, style);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    public String toString() { return getString(); }
}
