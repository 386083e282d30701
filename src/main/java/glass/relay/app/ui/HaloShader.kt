/*
 * Holds one AGSL program, compiled on the first read of shader, that paints the halo. main maps
 * each pixel to coordinates centred on the canvas, with half the shorter side as one unit. It asks
 * haloInk for an ink strength and for the share of that ink that takes the live colour, then mixes
 * ink and live by that share and returns premultiplied colour. Inside haloInk, the signed distance
 * to the swaying sphere edge picks the layers: corona and ripple rings outside, a shaded body
 * inside and a thin rim on the boundary. A dark value above 0.5 lightens the body and adds shine;
 * any other value subtracts the shine.
 */
package glass.relay.app.ui

import android.graphics.RuntimeShader

import glass.relay.app.telemetry.Diag

/**
 * The halo's AGSL shader. One ink function draws a signed-distance sphere
 * with an edge that sways with the sound, a turning lit face, specular
 * highlights, the Fresnel limb, ripple rings and the corona around it.
 */
internal object HaloShader {

    /**
     * The compiled shader, or null when it will not compile. Compiled lazily,
     * on first use.
     */
    val shader: RuntimeShader? by lazy {
        // RuntimeShader's constructor throws when the AGSL does not compile, and catching that
        // here turns it into a logged warning and a null shader. Because lazy stores whatever its
        // initializer returns, a failure stays cached as null, and compilation is not tried again
        // on later reads.
        try {
            // waves is read as five (reach, strength) pairs, and a pair whose strength is 0.002 or
            // less adds nothing. Worked case: a 400 by 300 canvas gives half_ = 150, so pixel
            // (350, 150) maps to p = (1, 0). At scale 1 the base radius 0.44 is 66 pixels, and aa
            // = 0.9 / 150 = 0.006 softens the edge over about a pixel. A ring with reach 0.5
            // crests at 0.44 + 0.75 × 0.53 = 0.8375. The last step shifts strength by at most half
            // of one 8-bit step to break up banding, then clamps it to [0, 1].
            RuntimeShader(
                """
uniform float2 size;
uniform float scale;
uniform float glow;
uniform float roll;
uniform float low;
uniform float mid;
uniform float high;
uniform float flow;
uniform float onset;
uniform float dark;
uniform float2 face;
uniform float4 ink;
uniform float tint;
uniform float4 live;
uniform float waves[10];

float3 mod289(float3 x) { return x - floor(x * (1.0 / 289.0)) * 289.0; }
float4 mod289(float4 x) { return x - floor(x * (1.0 / 289.0)) * 289.0; }
float4 permute(float4 x) { return mod289(((x * 34.0) + 10.0) * x); }
float4 taylorInvSqrt(float4 r) { return 1.79284291400159 - 0.85373472095314 * r; }

float snoise(float3 v) {
    const float2 C = float2(1.0 / 6.0, 1.0 / 3.0);
    const float4 D = float4(0.0, 0.5, 1.0, 2.0);
    float3 i = floor(v + dot(v, C.yyy));
    float3 x0 = v - i + dot(i, C.xxx);
    float3 g = step(x0.yzx, x0.xyz);
    float3 l = 1.0 - g;
    float3 i1 = min(g.xyz, l.zxy);
    float3 i2 = max(g.xyz, l.zxy);
    float3 x1 = x0 - i1 + C.xxx;
    float3 x2 = x0 - i2 + C.yyy;
    float3 x3 = x0 - D.yyy;
    i = mod289(i);
    float4 p = permute(permute(permute(i.z + float4(0.0, i1.z, i2.z, 1.0))
                               + i.y + float4(0.0, i1.y, i2.y, 1.0))
                       + i.x + float4(0.0, i1.x, i2.x, 1.0));
    const float n_ = 0.142857142857;
    float3 ns = n_ * D.wyz - D.xzx;
    float4 j = p - 49.0 * floor(p * ns.z * ns.z);
    float4 x_ = floor(j * ns.z);
    float4 y_ = floor(j - 7.0 * x_);
    float4 x = x_ * ns.x + ns.yyyy;
    float4 y = y_ * ns.x + ns.yyyy;
    float4 h = 1.0 - abs(x) - abs(y);
    float4 b0 = float4(x.xy, y.xy);
    float4 b1 = float4(x.zw, y.zw);
    float4 s0 = floor(b0) * 2.0 + 1.0;
    float4 s1 = floor(b1) * 2.0 + 1.0;
    float4 sh = -step(h, float4(0.0));
    float4 a0 = b0.xzyw + s0.xzyw * sh.xxyy;
    float4 a1 = b1.xzyw + s1.xzyw * sh.zzww;
    float3 p0 = float3(a0.xy, h.x);
    float3 p1 = float3(a0.zw, h.y);
    float3 p2 = float3(a1.xy, h.z);
    float3 p3 = float3(a1.zw, h.w);
    float4 norm = taylorInvSqrt(float4(dot(p0, p0), dot(p1, p1), dot(p2, p2), dot(p3, p3)));
    p0 *= norm.x; p1 *= norm.y; p2 *= norm.z; p3 *= norm.w;
    float4 m = max(0.5 - float4(dot(x0, x0), dot(x1, x1), dot(x2, x2), dot(x3, x3)), 0.0);
    m = m * m;
    return 105.0 * dot(m * m, float4(dot(p0, x0), dot(p1, x1), dot(p2, x2), dot(p3, x3)));
}

float hash12(float2 p) {
    float3 p3 = fract(float3(p.xyx) * 0.1031);
    p3 += dot(p3, p3.yzx + 33.33);
    return fract((p3.x + p3.y) * p3.z);
}

const float kGlassTint = 0.7;
const float kSphere = 0.44;

float3 turned(float3 v, float a, float b) {
    float ca = cos(a);
    float sa = sin(a);
    v = float3(ca * v.x + sa * v.z, v.y, -sa * v.x + ca * v.z);
    float cb = cos(b);
    float sb = sin(b);
    return float3(v.x, cb * v.y - sb * v.z, sb * v.y + cb * v.z);
}

float silk(float3 q, float t, float stir) {
    float light = 0.0;
    for (int k = 0; k < 3; k++) {
        float fk = float(k);
        float a = t * (0.23 + 0.07 * fk) + fk * 2.1;
        float b = t * (0.17 - 0.05 * fk) + fk * 1.3;
        float3 axis = normalize(float3(sin(a) * cos(b), cos(a), sin(a) * sin(b) + 0.35 * (fk - 1.0)));
        float fold = (0.22 + 0.2 * stir) * snoise(q * 1.25 + float3(fk * 3.7, 0.0, t * 0.35));
        float d = dot(q, axis) + fold;
        float width = (0.045 + 0.05 * stir) * (0.75 + 0.5 * (0.5 + 0.5 * snoise(q * 2.0 + float3(t * 0.5, fk, 0.0))));
        float band = exp(-(d * d) / (width * width)) + 0.3 * exp(-(d * d) / (9.0 * width * width));
        float sheen = 0.55 + 0.45 * sin(dot(q, cross(axis, float3(0.3, 0.9, 0.2))) * 4.0 + t * 1.3 + fk);
        light += band * sheen;
    }
    float fog = 0.5 + 0.5 * snoise(q * 0.8 + float3(0.0, t * 0.12, 4.0));
    return light + 0.25 * fog;
}

float2 haloInk(float2 p, float unit, float tintShare) {
    float r = length(p);
    float2 dir = r > 1e-4 ? p / r : float2(1.0, 0.0);
    float aa = 0.9 / unit;
    float t = flow;

    float edge = (roll + 0.02 * low) * snoise(float3(dir * 0.9, t * 0.45))
               + 0.45 * roll * snoise(float3(dir * 1.8 + 3.7, t * 0.8))
               + 0.007 * high * snoise(float3(dir * 4.0 - 5.1, t * 3.0));
    float radius = kSphere * scale * (1.0 + edge);
    float sd = r - radius;
    float outside = smoothstep(-aa, aa, sd);
    float inkAmount = 0.0;

    float away = max(sd, 0.0);
    float corona = glow * (mix(0.05, 0.16, dark) * exp(-away * 4.0)
                           + mix(0.08, 0.26, dark) * exp(-away * 20.0)
                           + 0.12 * onset * exp(-away * 9.0));
    inkAmount += corona * outside;
    float liveInk = corona * outside * tintShare;

    float rings = 0.0;
    for (int w = 0; w < 5; w++) {
        float reach = waves[2 * w];
        float strength = waves[2 * w + 1];
        if (strength > 0.002) {
            float crestAt = mix(radius, 0.97, 1.0 - (1.0 - reach) * (1.0 - reach));
            float width = 0.008 + 0.03 * reach;
            float x = (r - crestAt) / width;
            float crest = exp(-x * x);
            float behind = crestAt - r;
            float wake = behind > 0.0 ? exp(-behind / (0.05 + 0.1 * reach)) * 0.3 : 0.0;
            rings += strength * (crest + wake);
        }
    }
    inkAmount += rings * mix(0.18, 0.4, dark) * outside;
    liveInk += rings * mix(0.18, 0.4, dark) * outside * tintShare;

    float inside = 1.0 - outside;
    if (inside > 0.0) {
        float2 sp = p / radius;
        float rr = min(dot(sp, sp), 1.0);
        float z = sqrt(1.0 - rr);
        float3 n = float3(sp, z);
        float fresnel = pow(1.0 - z, 2.4);

        float spin = t * 0.55;
        float tilt = 0.4 + 0.25 * sin(t * 0.19);
        float front = silk(turned(n, spin, tilt), t, mid);
        float back = silk(turned(float3(sp, -z), spin, tilt) + 7.3, t, mid);
        float light = front + 0.45 * back;
        float behindFace = 1.0 - smoothstep(0.75, 1.25, length(p / face));
        light *= mix(1.0, 0.45, behindFace);
        float lit = mix(0.4, 0.75, glow) + 0.5 * mid + 0.35 * onset;

        float2 far = normalize(float2(0.55, 0.83));
        float c = (sqrt(rr) - 0.82) / 0.13;
        float crescent = exp(-c * c) * pow(max(dot(sp / max(sqrt(rr), 1e-3), far), 0.0), 2.5);

        float body;
        if (dark > 0.5) {
            body = 0.06 + 0.05 * glow
                 + fresnel * (0.3 + 0.3 * glow)
                 + crescent * (0.12 + 0.18 * glow)
                 + light * 0.4 * lit;
        } else {
            body = 0.12 + 0.04 * glow
                 + fresnel * (0.2 + 0.14 * glow)
                 - crescent * (0.05 + 0.04 * glow)
                 - light * 0.075 * lit;
        }

        float3 key = normalize(float3(-0.45, -0.66, 0.6));
        float3 bounceLight = normalize(float3(0.5, 0.7, 0.5));
        float spec = pow(max(dot(n, key), 0.0), 120.0);
        float sheen = pow(max(dot(n, key), 0.0), 12.0);
        float bounce = pow(max(dot(n, bounceLight), 0.0), 30.0);
        float shine = spec * 0.85 + sheen * 0.07 + bounce * 0.16;
        body += dark > 0.5 ? shine : -shine * 1.6;

        inkAmount = mix(inkAmount, body, inside);
        liveInk = mix(liveInk, max(body, 0.0) * tintShare * kGlassTint, inside);
    }

    float rim = exp(-(sd * sd) / (0.006 * 0.006)) * (0.4 + 0.35 * glow + 0.4 * onset);
    inkAmount += rim * mix(0.55, 1.0, dark);
    liveInk += rim * mix(0.55, 1.0, dark) * tintShare;

    float strength = clamp(inkAmount, 0.0, 1.0);
    float share = inkAmount > 1e-4 ? clamp(liveInk / inkAmount, 0.0, 1.0) : tintShare;
    return float2(strength, share);
}

half4 main(float2 position) {
    float half_ = 0.5 * min(size.x, size.y);
    float2 p = (position - 0.5 * size) / half_;
    float2 drawn = haloInk(p, half_, clamp(tint, 0.0, 1.0));
    float strength = clamp(drawn.x + (hash12(position * 3.1) - 0.5) / 255.0, 0.0, 1.0);
    float3 colour = mix(ink.rgb, live.rgb, drawn.y);
    return half4(half3(colour * strength), half(strength));
}
""",
            )
        } catch (e: Exception) {
            // e.message may be null, and the string template then writes the word null, so the
            // warning is still logged.
            Diag.w("RelayHalo", "the halo's shader did not compile: ${e.message}")
            // Returning null instead of rethrowing keeps a compile failure from escaping the first
            // read, but every caller has to cope with a null shader on that read and on all later
            // ones.
            null
        }
    }
}
