#version 150

uniform sampler2D InSampler;

in vec2 texCoord;

layout(std140) uniform SamplerInfo {
    vec2 OutSize;
    vec2 InSize;
};

layout(std140) uniform GradeData {
    float Vibrance;
    float Contrast;
    float Brightness;
    float Warmth;
    float Vignette;
    float Pad0;
    float Pad1;
    float Pad2;
};

out vec4 fragColor;

void main() {
    vec4 src = texture(InSampler, texCoord);
    vec3 c = src.rgb;
    // Vibrance saturates dull colours more than saturated ones.
    float luma = dot(c, vec3(0.2126, 0.7152, 0.0722));
    float sat = max(c.r, max(c.g, c.b)) - min(c.r, min(c.g, c.b));
    c = mix(vec3(luma), c, 1.0 + Vibrance * (1.0 - sat));
    c = (c - 0.5) * Contrast + 0.5;
    c *= Brightness;
    // Positive warmth is more orange, negative more blue.
    c *= vec3(1.0 + 0.2 * Warmth, 1.0 + 0.05 * Warmth, 1.0 - 0.2 * Warmth);
    vec2 d = (texCoord - 0.5) * vec2(OutSize.x / OutSize.y, 1.0);
    c *= 1.0 - Vignette * 0.5 * smoothstep(0.3, 1.0, length(d));
    fragColor = vec4(clamp(c, 0.0, 1.0), src.a);
}
