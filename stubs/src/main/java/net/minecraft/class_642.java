// Stand-in for the host game (Minecraft/Fabric), not the real thing: only what the mod calls.
package net.minecraft;

public class class_642 {
    public String field_3752;
    public int field_3756;
    public class_2561 field_3757;
    public long field_3758;
    public class_2561 field_3760;
    public String field_3761;
    public class_2926.class_2927 field_41861;
    public class_642(String a0, String a1, Object a2) {}
    protected class_642() {}
    public void method_2996(class_642 a0) {}
    public byte[] method_49306() { return null; }
    public void method_55824(class_642.class_9083 a0) {}
    public class_642.class_9083 method_55825() { return null; }
    public enum class_8678 {
        field_45611;
    }

    public enum class_9083 {
        field_47880,
        field_47881, field_47882, field_47883, field_47884;
    }

}
