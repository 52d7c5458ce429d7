/*
 * Untitled modal dialog that neither back press nor an outside touch can cancel. It shows a
 * progress animation that the caller advances through setProgress.
 */
package com.ixsaren.android.ui

import android.content.Context
import android.os.Bundle
import android.view.Window
import androidx.appcompat.app.AppCompatDialog
import com.ixsaren.android.databinding.DialogLongWaitBinding

class LongWaitDialog(context: Context) : AppCompatDialog(context) {

  private lateinit var binding: DialogLongWaitBinding

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    requestWindowFeature(Window.FEATURE_NO_TITLE)

    binding = DialogLongWaitBinding.inflate(layoutInflater)
    setContentView(binding.root)

    setCancelable(false)
  }

  /**
   * The binding exists only after onCreate, so call this once the dialog has been shown.
   */
  fun setProgress(result: Int) {
    binding.progressLongAnimation.progress = result
  }

}
