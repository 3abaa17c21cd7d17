// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

import java.util.UUID;
import java.util.function.Predicate;

/** An entity: where it is, where it looks, how it moves. */
public class class_1297 {
    private static int nextId = 1;
    private final class_1299<?> type;
    protected class_1937 world;
    private final int id = nextId++;
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    public double field_6014, field_6036, field_5969, field_6038, field_5989;
    private float yaw, pitch;
    public float field_5982, field_6004, field_6017;
    public int field_6012;
    public boolean field_5976;
    private class_243 velocity = class_243.field_1353;
    private boolean onGround, removed, silent, noGravity, invisible;
    private class_2561 customName;
    private class_1297 vehicle;

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
    }

    public class_1299<?> method_5864() { return type; }

    public int method_5628() { return id; }

    public UUID method_5667() { return uuid; }

    /** Host side: the id the server gave it. */
    public void setUuid(UUID id) { uuid = id; }

    /**
     * Falls back to a literal of the type's id path, where the game uses the type's translated
     * name.
     */
    public class_2561 method_5477() { return customName != null ? customName : class_2561.method_43470(type.id()); }

    public class_2561 method_5476() { return method_5477(); }

    public class_2561 method_5797() { return customName; }

    public boolean method_16914() { return customName != null; }

    public double method_23317() { return x; }

    public double method_23318() { return y; }

    public double method_23321() { return z; }

    public int method_31478() { return (int) Math.floor(y); }

    public float method_5751() { return method_17682() * 0.85f; }

    public double method_23320() { return y + method_5751(); }

    public class_243 method_73189() { return new class_243(x, y, z); }

    public class_243 method_33571() { return new class_243(x, method_23320(), z); }

    public class_243 method_30950(float delta) {
        return new class_243(field_6014 + (x - field_6014) * delta, field_6036 + (y - field_6036) * delta, field_5969 + (z - field_5969) * delta);
    }

    public class_2338 method_24515() { return class_2338.method_49637(x, y, z); }

    public class_1923 method_31476() { return new class_1923((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4); }

    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void method_22862() {
        field_6014 = field_6038 = x;
        field_6036 = y;
        field_5969 = field_5989 = z;
    }

    public float method_17681() { return type.width(); }

    public float method_17682() { return type.height(); }

    public class_238 method_5829() {
        double w = method_17681() / 2;
        return new class_238(x - w, y, z - w, x + w, y + method_17682(), z + w);
    }

    public float method_36454() { return yaw; }

    public float method_36455() { return pitch; }

    public void method_36456(float v) { yaw = v; }

    public void method_36457(float v) { pitch = v; }

    public float method_5705(float delta) { return delta == 1 ? yaw : field_5982 + (yaw - field_5982) * delta; }

    public float method_5695(float delta) { return delta == 1 ? pitch : field_6004 + (pitch - field_6004) * delta; }

    public float method_5791() { return yaw; }

    /**
     * Leaves field_5982 and field_6004 unchanged, where the game turns them by the same amounts.
     */
    public void method_5872(double dx, double dy) {
        pitch = Math.max(-90, Math.min(90, pitch + (float) dy * 0.15f));
        yaw += (float) dx * 0.15f;
    }

    public class_243 method_5720() {
        double p = Math.toRadians(pitch), w = Math.toRadians(-yaw);
        return new class_243(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }

    /**
     * Ignores the anchor, aims from the eyes and does not wrap the angles, unlike the game.
     */
    public void method_5702(class_2183.class_2184 anchor, class_243 target) {
        double dx = target.field_1352 - x, dy = target.field_1351 - method_23320(), dz = target.field_1350 - z;
        yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90;
        pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
    }

    public double method_5649(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double method_5707(class_243 v) { return method_5649(v.field_1352, v.field_1351, v.field_1350); }

    public double method_5858(class_1297 e) { return method_5649(e.x, e.y, e.z); }

    public float method_5739(class_1297 e) { return (float) Math.sqrt(method_5858(e)); }

    public class_243 method_18798() { return velocity; }

    public void method_18799(class_243 v) { velocity = v; }

    public boolean method_24828() { return onGround; }

    public void method_24830(boolean v) { onGround = v; }

    public boolean method_31481() { return removed; }

    public void method_31472() { removed = true; }

    public boolean method_5805() { return !removed; }

    public void method_5803(boolean v) { silent = v; }

    public void method_5875(boolean v) { noGravity = v; }

    public boolean method_5767() { return invisible; }

    /**
     * True for any entity not removed, where the game's base entity answers false.
     */
    public boolean method_5863() { return !removed; }

    public class_1297 method_5854() { return vehicle; }

    public boolean method_5765() { return vehicle != null; }

    public boolean method_5782() { return false; }

    public boolean method_5703(Predicate<class_1297> test) { return false; }

    public boolean method_5624() { return false; }

    public boolean method_5681() { return false; }

    public boolean method_18276() { return false; }

    /**
     * Tests only the block at the feet, where the game uses fluid heights over the whole box,
     * updated each tick.
     */
    public boolean method_5771() { return world != null && world.method_8320(method_24515()).method_27852(class_2246.field_10164); }

    public boolean method_5799() { return world != null && world.method_8320(method_24515()).method_27852(class_2246.field_10382); }

    /**
     * Same as touching water, where the game also needs the eyes under water.
     */
    public boolean method_5869() { return method_5799(); }

    public boolean method_7325() { return false; }
}
