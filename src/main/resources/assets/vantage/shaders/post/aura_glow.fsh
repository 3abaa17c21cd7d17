#version 150

uniform sampler2D InSampler;
uniform sampler2D GlowSampler;

in vec2 texCoord;

layout(std140) uniform SamplerInfo {
    vec2 OutSize;
    vec2 InSize;
};

layout(std140) uniform AuraData {
    vec4 Color;
    float Aura;
    float Rim;
    float Sheen;
    float Time;
    float Breathe;
    float Debug;
    float Pad0;
    float Pad1;
};

out vec4 fragColor;

void main() {
    float hand = texture(InSampler, texCoord).r;
    float blur = texture(GlowSampler, texCoord).r;
    if (Debug > 0.5) {
        fragColor = vec4(hand * 0.5, blur, 0.0, 1.0);
        return;
    }
    // Swells and settles over about three seconds.
    float pulse = 1.0 + Breathe * 0.25 * sin(Time * 2.0944);
    float halo = blur * (1.0 - hand) * Aura * pulse;

    // Rim: hand pixels with a non-hand pixel two texels away.
    vec2 px = 2.0 / InSize;
    float inner = min(min(texture(InSampler, texCoord + vec2(px.x, 0.0)).r, texture(InSampler, texCoord - vec2(px.x, 0.0)).r),
                      min(texture(InSampler, texCoord + vec2(0.0, px.y)).r, texture(InSampler, texCoord - vec2(0.0, px.y)).r));
    float rim = hand * (1.0 - inner) * Rim;

    // Sheen: a diagonal band drifting across the hand every four seconds.
    float band = texCoord.x + texCoord.y * 0.5 - (fract(Time * 0.25) * 2.0 - 0.25);
    float sheen = hand * Sheen * 0.5 * (1.0 - smoothstep(0.0, 0.08, abs(band)));

    fragColor = vec4(Color.rgb * (halo + rim + sheen), 1.0);
}
