/*
 * Gates the mixins by package name on whether Sodium and Voxy are loaded, then after each Sodium
 * or Voxy mixin is applied counts how many of its hooks OptionalHooks marked as missing. The count
 * of the shared missing list taken before OptionalHooks.inspect, compared with the count after,
 * tells which entries this mixin added.
 */
package dev.vantage.mixin;

import dev.vantage.core.hooks.OptionalHooks;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Switches the Sodium and Voxy mixins off when those mods are not installed, and logs how the hooks
 * into them fit once applied.
 */
public class MixinPlugin implements IMixinConfigPlugin {
    /**
     * Read once when the class loads, so a change in loaded mods is not seen later.
     */
    private static final boolean SODIUM = FabricLoader.getInstance().isModLoaded("sodium");
    private static final boolean VOXY = FabricLoader.getInstance().isModLoaded("voxy");

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Checked before Sodium, so a name containing both ".voxy." and ".sodium." follows the
        // Voxy flag only.
        if (mixinClassName.contains(".voxy.")) return VOXY;
        // Mixins outside the sodium package always apply; one under it applies only when Sodium is
        // loaded.
        return !mixinClassName.contains(".sodium.") || SODIUM;
    }

    @Override public void onLoad(String mixinPackage) { }
    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) { }
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) { }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        if (!mixinClassName.contains(".sodium.") && !mixinClassName.contains(".voxy.")) return;

        int before = OptionalHooks.missing().size();

        OptionalHooks.inspect(mixinClassName, targetClass);

        // Hooks added to the missing list by this inspection are the ones that did not fit.
        List<String> now = OptionalHooks.missing();
        // The substring after the last dot is the simple class name, e.g. "a.b.sodium.FooMixin"
        // gives "FooMixin".
        LoggerFactory.getLogger("Vantage").info("Hooks into {}: {} handler(s) of {} looked at, {} did not fit",
                mixinClassName.contains(".voxy.") ? "Voxy" : "Sodium",
                OptionalHooks.handlerCount(targetClass),
                mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1),
                now.size() - before);

        // Relies on new entries being appended to the end of the list; with before 2 and a size of
        // 3 now, only index 2 is warned about.
        for (int k = before; k < now.size(); k++) {
            LoggerFactory.getLogger("Vantage")
                    .warn("A hook did not fit the installed version of the other mod and is inactive: {}", now.get(k));
        }
    }
}
