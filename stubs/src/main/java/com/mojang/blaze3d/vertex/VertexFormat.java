// Stand-in for the host renderer (Blaze3D), not the real thing: it draws nothing.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum class_5596 { field_27377, field_27379, field_27380, field_27381, field_27382 }
}
