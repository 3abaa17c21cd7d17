#version 150

uniform sampler2D DepthSampler;

layout(std140) uniform SamplerInfo {
    vec2 OutSize;
    vec2 InSize;
};

layout(std140) uniform BlurData {
    mat4 Reproject;
    vec4 Params;   // shutter, max blur px, taps, debug
    vec4 Pass;     // stage, tile, extra (here the stride), 0
    vec4 InvProjZ;
    vec4 InvProjW;
};

out vec4 fragColor;

// Screen motion in pixels since last frame, scaled by the shutter and capped at the max blur.
vec2 motion(vec4 clip, vec2 size) {
    vec4 prev = Reproject * clip;
    if (prev.w <= 0.0) return vec2(0.0);
    vec2 v = (clip.xy - prev.xy / prev.w) * 0.5 * size * Params.x;
    float len = length(v);
    return len > Params.y ? v * (Params.y / len) : v;
}

void main() {
    // The longest motion over this tile of the depth, stored as a fraction of the max blur.
    int tile = int(Pass.y);
    int stride = max(1, int(Pass.z));
    ivec2 first = ivec2(gl_FragCoord.xy) * tile;
    vec2 best = vec2(0.0);
    for (int y = 0; y < tile; y += stride) {
        for (int x = 0; x < tile; x += stride) {
            ivec2 p = first + ivec2(x, y);
            if (p.x >= int(InSize.x) || p.y >= int(InSize.y)) continue;
            vec2 uv = (vec2(p) + 0.5) / InSize;
            vec4 clip = vec4(uv * 2.0 - 1.0, texelFetch(DepthSampler, p, 0).r * 2.0 - 1.0, 1.0);
            vec2 v = motion(clip, InSize);
            if (dot(v, v) > dot(best, best)) best = v;
        }
    }
    fragColor = vec4(best / Params.y * 0.5 + 0.5, 0.0, 1.0);
}
