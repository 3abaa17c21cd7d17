#version 150

uniform sampler2D InSampler;
uniform sampler2D DepthSampler;
uniform sampler2D TileSampler;

in vec2 texCoord;

layout(std140) uniform SamplerInfo {
    vec2 OutSize;
    vec2 InSize;
};

layout(std140) uniform BlurData {
    mat4 Reproject;
    vec4 Params;   // shutter, max blur px, taps, debug
    vec4 Pass;     // stage (1 or 2), tile, extra, 0
    vec4 InvProjZ; // z and w rows of the inverse projection
    vec4 InvProjW;
};

out vec4 fragColor;

vec4 clipAt(vec2 uv) {
    return vec4(uv * 2.0 - 1.0, texture(DepthSampler, uv).r * 2.0 - 1.0, 1.0);
}

// Screen motion in pixels since last frame, scaled by the shutter and capped at the max blur.
vec2 motion(vec4 clip) {
    vec4 prev = Reproject * clip;
    if (prev.w <= 0.0) return vec2(0.0);
    vec2 v = (clip.xy - prev.xy / prev.w) * 0.5 * OutSize * Params.x;
    float len = length(v);
    return len > Params.y ? v * (Params.y / len) : v;
}

// Distance from the camera in view space.
float viewDepth(vec4 clip) {
    return -dot(InvProjZ, clip) / dot(InvProjW, clip);
}

void main() {
    vec4 base = texture(InSampler, texCoord);
    // The longest motion near this pixel's tile sets the streak.
    vec2 streak = (texelFetch(TileSampler, ivec2(gl_FragCoord.xy) / int(Pass.y), 0).xy * 2.0 - 1.0) * Params.y;
    float reach = length(streak);
    if (reach < 0.5) {
        fragColor = base;
        return;
    }
    vec4 clip = clipAt(texCoord);
    float ownLen = length(motion(clip));
    float ownDepth = viewDepth(clip);

    // Stage 1 spreads its taps over the whole streak, stage 2 over one gap between them.
    vec2 span = Pass.x < 1.5 ? streak : streak / Params.z;
    int taps = int(Params.z);
    vec4 sum = base;
    float total = 1.0;
    for (int i = 0; i < taps; i++) {
        vec2 off = span * ((float(i) + 0.5) / Params.z - 0.5);
        vec2 uv = texCoord + off / OutSize;
        vec4 c = clipAt(uv);
        // A nearer sample smears over this pixel by its own motion; a farther one shows
        // through by this pixel's.
        float len = viewDepth(c) < ownDepth ? length(motion(c)) : ownLen;
        float w = clamp(len - length(off) + 1.0, 0.0, 1.0);
        sum += texture(InSampler, uv) * w;
        total += w;
    }
    fragColor = sum / total;
    if (Params.w > 0.5 && Pass.x > 1.5) {
        fragColor.rgb = mix(fragColor.rgb, vec3(1.0, 0.0, 0.0), 0.5 * reach / Params.y);
    }
}
