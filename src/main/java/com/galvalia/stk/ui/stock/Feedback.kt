/*
 * Plays a notification-stream beep for each scan result when cues are on, adding a short vibration
 * only for success. The tone generator is created on first use and then reused.
 */
package com.galvalia.stk.ui.stock

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.VibrationEffect
import android.os.Vibrator

/** Short audio/haptic cues for a scan result. */
object Feedback {
  private var tone: ToneGenerator? = null

  fun play(ctx: Context, on: Boolean, ok: Boolean) {
    if (!on) return
    runCatching {
      // Volume is 80 of 100. Any failure building or playing the tone is swallowed, so vibration
      // still runs.
      val t = tone ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80).also { tone = it }
      t.startTone(
        if (ok) ToneGenerator.TONE_PROP_BEEP else ToneGenerator.TONE_PROP_BEEP2,
        if (ok) 120 else 300,
      )
    }
    if (ok) {
      runCatching {
        val v = ctx.getSystemService(Vibrator::class.java)
        v?.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
      }
    }
  }
}
