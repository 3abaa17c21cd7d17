#version 150

uniform sampler2D InSampler;

in vec2 texCoord;

layout(std140) uniform SamplerInfo {
    vec2 OutSize;
    vec2 InSize;
};

layout(std140) uniform BlurData {
    vec2 Dir;
    float Step;
    float Pad;
};

out vec4 fragColor;

void main() {
    // Nine gaussian taps along Dir, spread over Step output pixels each side.
    vec2 tap = Dir * Step * 0.25 / OutSize;
    vec4 sum = vec4(0.0);
    float total = 0.0;
    for (int i = -4; i <= 4; i++) {
        float w = exp(-float(i * i) / 8.0);
        sum += texture(InSampler, texCoord + tap * float(i)) * w;
        total += w;
    }
    fragColor = sum / total;
}
