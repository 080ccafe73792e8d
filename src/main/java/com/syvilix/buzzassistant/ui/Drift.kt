package com.syvilix.buzzassistant.ui

import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos

/** How long the phase of the frame form takes to run from 0 to 1. */
private const val DRIFT_MS = 1500f

/**
 * A value that keeps moving, built by [f] on an infinite transition named [label]. While [paused]
 * nothing runs (no frames are spent) and the value holds [initial].
 */
@Composable
fun drift(label: String, paused: Boolean, initial: Float, f: @Composable (InfiniteTransition) -> State<Float>): State<Float> {
    // Pausing returns through a different branch. Coming back to paused gives a fresh state
    // holding initial, not the last moving value.
    if (paused) return remember { mutableFloatStateOf(initial) }
    return f(rememberInfiniteTransition(label))
}

/**
 * The frame form: each frame [f] gets the phase t (0 to 1 over [DRIFT_MS], then again), the
 * seconds since the last frame and the last value, and gives the next value. While [paused] the
 * value stays where it is, starting at [initial].
 */
@Composable
@JvmName("driftFrames") // the composable lambda above compiles to the same JVM type
fun drift(label: String, paused: Boolean, initial: Float, f: (t: Float, dt: Float, v: Float) -> Float): State<Float> {
    // Keyed on label only, so pausing keeps the value and the frame form resumes from where it
    // stopped.
    val v = remember(label) { mutableFloatStateOf(initial) }
    LaunchedEffect(label, paused) {
        if (paused) return@LaunchedEffect
        // The first frame only sets the clock, so the first dt is a real gap between two frames.
        var last = withFrameNanos { it }
        // The phase is local to the effect, so it restarts at 0 whenever label or paused changes.
        var t = 0f
        while (true) withFrameNanos { now ->
            val dt = (now - last) / 1e9f
            last = now
            // At 1500 ms per cycle, a 16 ms frame adds about 0.0107 to t. The % 1 wraps it back
            // into 0 until 1.
            t = (t + dt * 1000f / DRIFT_MS) % 1f
            v.floatValue = f(t, dt, v.floatValue)
        }
    }
    return v
}
