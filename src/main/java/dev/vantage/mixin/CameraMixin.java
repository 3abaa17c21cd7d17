package dev.vantage.mixin;

import dev.vantage.module.render.FreeLook;
import dev.vantage.module.render.FreeLookMath;
import dev.vantage.module.render.Freecam;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_3532;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * FreeLook and Freecam. After vanilla sets the camera up, reposition its pose (position + orientation)
 * and mark it detached so the player body is drawn.
 */
@Mixin(class_4184.class)
public abstract class CameraMixin {
    @Shadow private boolean field_18719;
    @Shadow private float field_18721;
    @Shadow private float field_18722;

    @Shadow protected abstract float method_19318(float desired);
    @Shadow protected abstract void method_19325(float yRot, float xRot);
    @Shadow protected abstract void method_19327(double x, double y, double z);

    @Inject(method = "method_19321", at = @At("TAIL"))
    private void vantage$freecam(class_1937 level, class_1297 entity, boolean thirdPerson, boolean mirror,
                                 float partial, CallbackInfo ci) {
        // FreeLook orbits the camera around the player's eye; Freecam places it wherever it has flown.
        FreeLook look = FreeLook.active();
        if (look != null) {
            double px = class_3532.method_16436(partial, entity.field_6014, entity.method_23317());
            double py = class_3532.method_16436(partial, entity.field_6036, entity.method_23318())
                    + class_3532.method_16439(partial, field_18722, field_18721);
            double pz = class_3532.method_16436(partial, entity.field_5969, entity.method_23321());
            float scale = entity instanceof class_1309 le ? le.method_55693() : 1f;
            float want = (float) look.distance() * scale;
            method_19325(look.yaw(), look.pitch());
            method_19327(px, py, pz); // fixed pivot first; the orbit is computed from it
            // Only pull the camera in against blocks when it isn't set to see through them.
            double d = look.seeThrough() ? want : method_19318(want);
            double[] at = FreeLookMath.orbit(px, py, pz,
                    look.yaw(), look.pitch(), d);
            this.field_18719 = true;
            method_19327(at[0], at[1], at[2]);
            return;
        }
        Freecam f = Freecam.active();
        if (f == null) return;
        f.frame();
        this.field_18719 = true;
        method_19325(f.yaw(), f.pitch());
        method_19327(f.x(), f.y(), f.z());
    }
}
