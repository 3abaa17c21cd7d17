// Stand-in for the host game (Minecraft), not the real thing: only what the mod calls.
package net.minecraft;

/** A server-list entry. */
public class class_642 {
    public String field_3752, field_3761;
    public int field_3756;
    public class_2561 field_3757 = class_2561.method_43473(), field_3760 = class_2561.method_43473();
    public long field_3758;
    public class_2926.class_2927 field_41861;
    private final class_8678 type;
    private class_9083 status = class_9083.field_47880;

    public class_642(String name, String address, class_8678 type) {
        field_3752 = name;
        field_3761 = address;
        this.type = type;
    }

    public void method_2996(class_642 other) {
        field_3752 = other.field_3752;
        field_3761 = other.field_3761;
    }

    /**
     * Always null here; the game returns the stored icon bytes.
     */
    public byte[] method_49306() { return null; }

    public void method_55824(class_9083 s) { status = s; }

    public class_9083 method_55825() { return status; }

    public enum class_8678 { field_45611, field_45612 }

    public enum class_9083 { field_47880, field_47881, field_47882, field_47883, field_47884 }
}
