/*
 * Non-cancelable dialog that reports a speed test. Callers call testsStarted to reset the result
 * texts and start animating the progress bar from 0 to 60. They then push server, ping and upload
 * texts and upload progress as results arrive, and call setFinished to show the bitrate. Only one
 * animator is kept, and each new animation ends the previous one.
 */
package com.ixsaren.android.ui

import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.view.Window
import androidx.appcompat.app.AppCompatDialog
import com.ixsaren.android.R
import com.ixsaren.android.databinding.DialogSpeedtestProgressBinding
import com.ixsaren.android.ui.broadcast.BroadcastServiceActivity

class SpeedTestDialog(context: Context) : AppCompatDialog(context) {
  private var animator: ValueAnimator? = null

  private lateinit var binding: DialogSpeedtestProgressBinding

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    requestWindowFeature(Window.FEATURE_NO_TITLE)

    binding = DialogSpeedtestProgressBinding.inflate(layoutInflater)
    setContentView(binding.root)

    setCancelable(false)
  }

  fun setServer(result: String) {
    binding.speedcheckServerResult.text = result
  }

  fun setUploadResult(result: String) {
    binding.speedcheckUploadResult.text = result
  }

  fun setPingResult(result: String) {
    binding.speedcheckPingResult.text = result
  }

  fun setFinished(result: String) {
    binding.speedcheckBitrateResult.text = context.getString(R.string.speedcheck_bitrate_set, result)
  }

  fun testsStarted() {
    binding.progressAnimation.progress = 0
    binding.speedcheckPingResult.text = context.getString(R.string.speedcheck_ping_default_result)
    binding.speedcheckServerResult.text = context.getString(R.string.speedcheck_server_default_result)
    binding.speedcheckUploadResult.text = ""
    binding.speedcheckBitrateResult.text = ""
    animateProgress(0, 60)
  }

  private fun animateProgress(start: Int, end: Int) {
    // Ending the previous animator jumps it to its final value before the new one replaces it, so
    // two animations never drive the bar at once.
    animator?.end()
    animator = ValueAnimator.ofInt(start, end).apply {
      addUpdateListener {
        duration = BroadcastServiceActivity.AVERAGE_DURATION_SPEEDCHECK_PART
        binding.progressAnimation.progress = it.animatedValue as Int
      }
      start()
    }
  }

  /**
   * Sets the bar directly. An animator still running from testsStarted can overwrite this value on
   * its next frame.
   */
  fun uploadProgress(progress: Int) {
    binding.progressAnimation.progress = progress
  }

}
