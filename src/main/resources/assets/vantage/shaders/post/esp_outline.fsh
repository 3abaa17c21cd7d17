#version 150

uniform sampler2D InSampler;

in vec2 texCoord;

layout(std140) uniform SamplerInfo {
    vec2 OutSize;
    vec2 InSize;
};

layout(std140) uniform OutlineData {
    int Width;
    float FillOpacity;
    int Shape; // 0 outline, 1 fill, 2 both
    float Glow;
};

out vec4 fragColor;

void main() {
    vec4 here = texture(InSampler, texCoord);
    if (here.a > 0.0) {
        // Inside the model: the translucent fill, when the shape has one.
        if (Shape == 0) discard;
        fragColor = vec4(here.rgb, FillOpacity);
        return;
    }
    if (Shape == 1) discard;

    // Outside: the colour of the nearest model pixel within Width.
    vec2 px = 1.0 / InSize;
    float best = float(Width) + 1.0;
    vec3 colour = vec3(0.0);
    for (int y = -Width; y <= Width; y++) {
        for (int x = -Width; x <= Width; x++) {
            float d = length(vec2(x, y));
            if (d >= best) continue;
            vec4 s = texture(InSampler, texCoord + vec2(x, y) * px);
            if (s.a > 0.0) {
                best = d;
                colour = s.rgb;
            }
        }
    }
    if (best > float(Width)) discard;
    // Fades out with distance; a low Glow is a soft haze, a high one a hard line.
    float a = pow(1.0 - (best - 1.0) / float(Width), 1.0 / Glow);
    fragColor = vec4(colour, a);
}
