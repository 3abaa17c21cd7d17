#version 150

uniform sampler2D TileSampler;

layout(std140) uniform SamplerInfo {
    vec2 OutSize;
    vec2 InSize;
};

layout(std140) uniform BlurData {
    mat4 Reproject;
    vec4 Params;   // shutter, max blur px, taps, debug
    vec4 Pass;     // stage, tile, extra (here the radius in tiles), 0
    vec4 InvProjZ;
    vec4 InvProjW;
};

out vec4 fragColor;

void main() {
    // The longest tile motion within the radius.
    int r = int(Pass.z);
    ivec2 at = ivec2(gl_FragCoord.xy);
    ivec2 last = ivec2(InSize) - 1;
    vec2 best = vec2(0.0);
    for (int y = -r; y <= r; y++) {
        for (int x = -r; x <= r; x++) {
            vec2 v = texelFetch(TileSampler, clamp(at + ivec2(x, y), ivec2(0), last), 0).xy * 2.0 - 1.0;
            if (dot(v, v) > dot(best, best)) best = v;
        }
    }
    fragColor = vec4(best * 0.5 + 0.5, 0.0, 1.0);
}
