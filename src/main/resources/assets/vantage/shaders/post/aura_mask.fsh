#version 150

uniform sampler2D InSampler;

layout(std140) uniform SamplerInfo {
    vec2 OutSize;
    vec2 InSize;
};

out vec4 fragColor;

void main() {
    // The depth is cleared before the hand is drawn, so only the hand sits nearer than 1.
    float hand = texture(InSampler, gl_FragCoord.xy / OutSize).r < 1.0 ? 1.0 : 0.0;
    fragColor = vec4(vec3(hand), 1.0);
}
