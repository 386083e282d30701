/*
 * Draws a voice-reactive halo around the face mark as a Compose canvas three point four times the
 * given size. A frame loop samples the source, runs the level through VoiceTurns, steps a
 * remembered VoiceHalo and publishes its frame and tint as state. The canvas then passes that
 * frame to either an AGSL RuntimeShader (API 33 and up) or a flat circle drawing that keeps the
 * same geometry. A second effect turns VoiceTurns cues into haptic feedback on the host view.
 */
package glass.relay.app.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.annotation.RequiresApi
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import glass.relay.app.voice.VoiceTurns
import glass.relay.bridge.design.FaceMark
import glass.relay.bridge.voice.HaloTurns
import glass.relay.bridge.voice.VoiceHalo
import kotlinx.coroutines.delay

/**
 * The animated voice halo. Frames come from a [VoiceHalo] stepped by what [source] hears
 * and by the [VoiceTurns] state; on API 33+ the halo is drawn by an AGSL shader, below
 * that (or when no shader is available) by a flat circle fallback.
 */
@Composable
fun VoiceHaloView(
    source: HaloSource,
    size: Dp,
    /**
     * When true, no sound is sampled, the tint stays at zero and turn haptics are skipped.
     */
    holds: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val view = LocalView.current
    // Read once and remembered, so a change to the system motion setting takes effect only when
    // the composable leaves and re-enters composition.
    val reduceMotion = remember { TourAssets.reducesMotion(context) }
    val dark = isSystemInDarkTheme()
    // Remembered so the halo's internal animation state survives recomposition; the frame loop is
    // the only code that steps it.
    val halo = remember { VoiceHalo() }
    // Seeded with an unstepped frame so the first draw has valid geometry before the loop runs.
    var frame by remember { mutableStateOf(halo.frame(reduceMotion)) }
    var tint by remember { mutableStateOf(0.0) }

    // Frame loop: sample the source, step the halo, publish the frame and tint, then wait
    // for the next frame at the rate the halo and the turn state ask for.
    LaunchedEffect(holds, source) {
        // Zero marks "no previous frame timestamp", which makes the next step use a nominal 1/60 s
        // instead of a gap measured across a pause.
        var last = 0L
        while (true) {
            // Suspends until the next display frame and yields its timestamp in nanoseconds; the
            // step time is measured on this clock, not on the wall clock below.
            val nanos = withFrameNanos { it }
            // Wall-clock milliseconds, used only as the time argument for the source and
            // VoiceTurns.
            val now = System.currentTimeMillis()
            VoiceTurns.tick()
            val level = if (holds) null else source.heard(now)
            // While holding, nothing is heard and the tint is zero.
            val (echoLevel, bloom) =
                if (holds) Pair(null, 0.0) else VoiceTurns.halo(level, now, reduceMotion)
            // Seconds between frames; for example, timestamps 33,333,333 ns apart give a step of
            // about 0.0333.
            val dt = if (last == 0L) 1 / 60.0 else (nanos - last) / 1_000_000_000.0
            halo.step(echoLevel, dt)
            frame = halo.frame(reduceMotion)
            tint = bloom
            // Any audible level forces a fixed rate: 60 fps, or 30 with reduced motion. A silent
            // halo lets VoiceHalo choose its own idle rate.
            val rate = if ((echoLevel?.level ?: 0f) > 0f) {
                if (reduceMotion) 30.0 else 60.0
            } else {
                halo.framesPerSecond(reduceMotion)
            }
            // VoiceTurns may lower or override the rate except while holding, when the halo's own
            // rate stands.
            val fps = if (holds) rate else VoiceTurns.framesPerSecond(rate, now)
            if (fps <= 0) {
                // A non-positive rate means idle: poll every 100 ms and reset the timestamp so the
                // resumed step does not jump by the length of the pause.
                delay(100); last = 0
            } else {
                // For example, 30 fps gives 1000/30 = 33 ms. The floor of 1 keeps rates above 1000
                // from producing a zero interval.
                val interval = (1000 / fps).toLong().coerceAtLeast(1)
                last = nanos
                // Waking 8 ms early leaves withFrameNanos to line up with the actual frame; at 60
                // fps this waits 16 - 8 = 8 ms. An interval under 8 gives a negative delay, which
                // returns at once.
                delay(interval - 8)
            }
        }
    }

    // Per-event haptics from VoiceTurns: a person's turn gets VIRTUAL_KEY, the AI's turn
    // gets CLOCK_TICK.
    val cues by VoiceTurns.cues.collectAsState()
    // The effect restarts only when the first element of the cue pair changes, so a cue fires one
    // haptic per new value of that element.
    LaunchedEffect(cues.first) {
        // A first element of 0 is treated as "no cue yet", so nothing fires on first composition.
        if (cues.first == 0 || holds) return@LaunchedEffect
        when (cues.second) {
            HaloTurns.Cue.PERSON -> view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            HaloTurns.Cue.AI -> view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            // A cue pair with no kind produces no feedback.
            null -> Unit
        }
    }

    // The colours and the current frame and tint are copied into locals so the draw lambda works
    // from one consistent snapshot.
    val ink = Palette.ink
    val liveColor = Palette.live
    val current = frame
    val t = tint
    // The canvas is larger than the face so rings and glow can spread past it. Clearing semantics
    // removes the decorative halo from the accessibility tree.
    Canvas(modifier.requiredSize(size * 3.4f).clearAndSetSemantics { }) {
        // The runtime check pairs with the RequiresApi annotation on drawShader; older devices go
        // straight to the flat drawing.
        if (Build.VERSION.SDK_INT >= 33) drawShader(current, t, dark, ink, liveColor)
        else drawFlat(current, t, dark, ink, liveColor)
    }
}

/**
 * The face mark's extents relative to the canvas, for the shader's `face` uniform.
 */
private fun faceHalf() = FaceMark.let {
    // Expressed in the shader's unit, half the canvas's shorter side. Because the canvas is 3.4 ×
    // size, 1/3.4 equals half of size across, and the height is scaled by FaceMark's HEIGHT/WIDTH
    // ratio.
    Pair(1f / 3.4f, (it.HEIGHT / it.WIDTH).toFloat() / 3.4f)
}

/** Draws the halo with the AGSL shader, falling back to [drawFlat] when no shader is available. */
@RequiresApi(33) // Version guard: AGSL RuntimeShader exists only since API 33; drawFlat is the fallback below it.
private fun DrawScope.drawShader(frame: VoiceHalo.Frame, tint: Double, dark: Boolean, ink: Color, live: Color) {
    // If HaloShader provides no shader, the flat drawing is used even on API 33 and up.
    val shader = HaloShader.shader ?: return drawFlat(frame, tint, dark, ink, live)
    // Up to five rings, packed as (reach, strength) pairs.
    val pack = FloatArray(10)
    // Rings past the fifth are dropped. Unused slots keep strength 0, which the shader skips
    // because it only draws rings with strength above 0.002.
    frame.waves.take(5).forEachIndexed { i, ring ->
        pack[2 * i] = ring.reach.toFloat()
        pack[2 * i + 1] = ring.strength.toFloat()
    }
    val (fx, fy) = faceHalf()
    // Each uniform name and component count here has to match a declaration in VOICE_HALO_AGSL.
    shader.setFloatUniform("size", size.width, size.height)
    shader.setFloatUniform("scale", frame.scale.toFloat())
    shader.setFloatUniform("glow", frame.glow.toFloat())
    // The frame's ripple value feeds the shader uniform named roll, which scales the noise that
    // wobbles the body's edge.
    shader.setFloatUniform("roll", frame.ripple.toFloat())
    shader.setFloatUniform("low", frame.low.toFloat())
    shader.setFloatUniform("mid", frame.mid.toFloat())
    shader.setFloatUniform("high", frame.high.toFloat())
    shader.setFloatUniform("flow", frame.flow.toFloat())
    shader.setFloatUniform("onset", frame.onset.toFloat())
    shader.setFloatUniform("dark", if (dark) 1f else 0f)
    shader.setFloatUniform("face", fx, fy)
    // The colour's own alpha is replaced by 1; the shader uses only the rgb parts of ink and live.
    shader.setFloatUniform("ink", ink.red, ink.green, ink.blue, 1f)
    // Clamped here and again in the shader's main, so the live-colour share stays between 0 and 1.
    shader.setFloatUniform("tint", tint.toFloat().coerceIn(0f, 1f))
    shader.setFloatUniform("live", live.red, live.green, live.blue, 1f)
    shader.setFloatUniform("waves", pack)
    // One rect covers the whole canvas because the shader computes every pixel, glow and rings
    // included.
    drawRect(brush = ShaderBrush(shader))
}

/**
 * Flat fallback: a glow gradient, the body disc, the wave rings and the rim.
 */
private fun DrawScope.drawFlat(frame: VoiceHalo.Frame, tint: Double, dark: Boolean, ink: Color, live: Color) {
    // Half the shorter side is the unit the shader also uses, so both paths place the body and
    // rings in the same proportions.
    val half = minOf(size.width, size.height) / 2f
    val center = Offset(size.width / 2f, size.height / 2f)
    // For example, a scale of 1 with half = 100 px gives a 44 px body radius.
    val radius = (SPHERE * frame.scale).toFloat() * half
    // The body takes only 0.7 of the tint, while glow, rings and rim take the full tint; the
    // shader applies kGlassTint to the body in the same way.
    val mark = lerp(ink, live, (GLASS_TINT * tint).toFloat())
    val tinted = lerp(ink, live, tint.toFloat())
    // Centre alpha of the glow gradient; a glow of 1 gives 0.26 in dark theme and 0.08 in light.
    val floor = frame.glow.toFloat() * if (dark) 0.26f else 0.08f
    // A radial glow out to 1.6 times the body radius, fading to transparent.
    drawCircle(
        Brush.radialGradient(listOf(tinted.copy(alpha = floor), Color.Transparent), center, radius * 1.6f),
        radius * 1.6f,
        center,
    )
    // Body fill alpha; a glow of 1 gives 0.11 in dark theme and 0.16 in light.
    drawCircle(mark.copy(alpha = if (dark) frame.glow.toFloat() * 0.05f + 0.06f else frame.glow.toFloat() * 0.04f + 0.12f), radius, center)
    // Every ring is drawn here, not just the first five the shader receives.
    for (ring in frame.waves) {
        // Eases the ring out as reach grows; a reach of 0.5 gives 0.75. This is the same curve as
        // crestAt in the shader.
        val leak = 1f - (1f - ring.reach.toFloat()) * (1f - ring.reach.toFloat())
        // With half = 100, radius = 44 and reach 0.5, the ring sits at 44 + (97 - 44) × 0.75 ≈
        // 83.75 px, with a stroke of 100 × 0.046 = 4.6 px.
        drawCircle(
            tinted.copy(alpha = (ring.strength * if (dark) 0.40 else 0.18).toFloat().coerceIn(0f, 1f)),
            radius + (0.97f * half - radius) * leak,
            center,
            style = Stroke(width = half * (0.016f + 0.06f * ring.reach.toFloat())),
        )
    }
    // Rim alpha grows with glow and onset and is cut to 55% in light theme. With glow and onset
    // both 0 it is 0.40 in dark theme and 0.22 in light.
    drawCircle(
        tinted.copy(alpha = ((0.40f + frame.glow.toFloat() * 0.35f + 0.40f * frame.onset.toFloat()) * if (dark) 1f else 0.55f).coerceIn(0f, 1f)),
        radius,
        center,
        style = Stroke(width = half * 0.012f),
    )
}

/**
 * Mirrors kGlassTint in the shader; change the two together or the fallback body tint drifts from
 * the shader's.
 */
private const val GLASS_TINT = 0.7

/**
 * Body radius as a fraction of half the shorter side, at a scale of 1. It mirrors kSphere in the
 * shader, and the two must stay equal.
 */
private const val SPHERE = 0.44

/**
 * Per pixel, main maps the position to centred coordinates in units of half the shorter side.
 * haloInk then returns two values: ink strength, and the share of it that takes the live colour.
 * The body is a noise-lit shaded disc and the outside adds corona, packed rings and a thin rim.
 * Strength gets a hashed dither of at most half of 1/255, and the colour is returned premultiplied
 * by that strength.
 */
private const val VOICE_HALO_AGSL = """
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
"""
