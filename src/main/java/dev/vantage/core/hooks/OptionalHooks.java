package dev.vantage.core.hooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Tracks Vantage's hooks into Sodium and Voxy.
 *
 * <p>Two lists are kept. {@link #missing()} holds the hooks found unreached when a mixin is
 * inspected: handlers named {@code handler$…} or {@code vantage$…} in the merged class that no
 * method of that class calls. {@link #lateMissing()} holds the other handlers of ours, which
 * cannot be judged at that moment; each counts as seen once {@link #ran(String)} reports it.</p>
 */
public final class OptionalHooks {

    /** Part of the merged name of every handler Vantage installs. */
    private static final String MARK = "vantage$";

    private OptionalHooks() {}

    /** Mixins whose handlers may vanish as long as one of their alternatives is present. */
    private static final Map<String, Set<String>> ALTERNATIVES = Map.of(
        "AbstractBlockRenderContextMixin", Set.of("allFaces", "drawSide")
    );

    private static final List<String> MISSING = new ArrayList<>();

    /** Hooks that are judged by whether they run; the flag is set the first time one does. */
    private static final Map<String, AtomicBoolean> LATE = new ConcurrentHashMap<>();

    /**
     * Inspect the merged target of a mixin and record which of Vantage's hooks in it are not
     * reached.
     */
    public static synchronized void inspect(String mixinClassName, ClassNode target) {
        // The simple class name after the last dot; a name without a dot is used whole, since
        // lastIndexOf gives -1 and the substring starts at 0.
        String mixin = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
        // Any mixin outside a ".voxy." package is reported under Sodium.
        String modName = mixinClassName.contains(".voxy.") ? "Voxy" : "Sodium";

        // Handlers that cannot be judged by their callers now are watched until they run.
        for (MethodNode m : target.methods) {
            // Names that contain the mark without starting with "handler$" or "vantage$" cannot be
            // judged by their callers here, so they are watched instead.
            if (m.name.contains(MARK) && !judgedNow(m.name)) {
                // The key has the form "Sodium: AbstractBlockRenderContext.allFaces", and ran()
                // must be given exactly this string to count. putIfAbsent keeps a flag that is
                // already set when the same mixin is inspected again.
                LATE.putIfAbsent(modName + ": " + mixin.replace("Mixin", "") + "." + shortName(m.name), new AtomicBoolean());
            }
        }

        // A fresh mutable list, so the removals below are allowed.
        List<String> notHooked = unhooked(target);
        Set<String> alternatives = ALTERNATIVES.getOrDefault(mixin, Set.of());
        if (!alternatives.isEmpty()) {
            List<String> ours = handlers(target);
            // One alternative is enough if it exists on the target and is called. All the
            // alternatives are then forgiven, including those that are not on the target at all.
            boolean oneFits = alternatives.stream().anyMatch(a -> ours.contains(a) && !notHooked.contains(a));
            if (oneFits) notHooked.removeAll(alternatives);
        }

        for (String hook : notHooked) {
            // Appended on every call, so inspecting the same mixin twice lists its missing hooks
            // twice.
            MISSING.add(modName + ": " + mixin.replace("Mixin", "") + "." + hook);
        }
    }

    /** Whether a merged handler is judged by its callers at inspection time. */
    private static boolean judgedNow(String mergedName) {
        return mergedName.startsWith("handler$") || mergedName.startsWith("vantage$");
    }

    /** Remember that a watched hook actually ran. */
    public static void ran(String hook) {
        AtomicBoolean seen = LATE.get(hook);
        // The check and set are not one step, but racing callers both only write true, so the
        // result is the same.
        if (seen != null && !seen.get()) seen.set(true);
    }

    /** Watched hooks that have not run yet, sorted by name. */
    public static List<String> lateMissing() {
        List<String> out = new ArrayList<>();
        // The ConcurrentHashMap iteration may run while ran() sets flags; a flag set during the
        // loop may or may not be seen.
        LATE.forEach((name, seen) -> { if (!seen.get()) out.add(name); });
        // Sorted so the same findings always read in the same order.
        Collections.sort(out);
        return out;
    }

    /** How many hooks are being watched. */
    public static int lateCount() { return LATE.size(); }

    /**
     * A copy taken under the same lock as inspect(), so callers never see the list change.
     */
    public static synchronized List<String> missing() { return List.copyOf(MISSING); }

    /** Count of Vantage's hooks present on a target. */
    public static int handlerCount(ClassNode target) {
        // Counts the watched hooks as well as those judged now.
        return handlers(target).size();
    }

    /** Short names of Vantage's hooks inside a merged class. */
    static List<String> handlers(ClassNode target) {
        List<String> out = new ArrayList<>();
        for (MethodNode m : target.methods) {
            if (m.name.contains(MARK)) out.add(shortName(m.name));
        }
        return out;
    }

    /**
     * Vantage's handlers, of those judged now, that no method of the merged class calls.
     */
    static List<String> unhooked(ClassNode target) {
        Set<String> called = new HashSet<>();
        for (MethodNode m : target.methods) {
            for (AbstractInsnNode in : m.instructions) {
                // Only calls whose owner is the target's own name count. Calls are matched by name
                // alone, so any overload with that name marks it as called.
                if (in instanceof MethodInsnNode call && call.owner.equals(target.name)) {
                    called.add(call.name);
                }
            }
        }

        List<String> out = new ArrayList<>();
        for (MethodNode m : target.methods) {
            // The merged name is compared in full; only the reported name is shortened.
            if (m.name.contains(MARK) && judgedNow(m.name) && !called.contains(m.name)) {
                out.add(shortName(m.name));
            }
        }
        return out;
    }

    /** The part of a merged name after its last {@code vantage$}. */
    private static String shortName(String merged) {
        // "handler$zb0$vantage$allFaces" gives "allFaces". Callers pass only names that contain
        // the mark.
        return merged.substring(merged.lastIndexOf(MARK) + MARK.length());
    }
}
