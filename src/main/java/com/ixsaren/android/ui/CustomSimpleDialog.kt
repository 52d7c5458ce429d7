/*
 * Two-button confirmation dialog with a title and an optional subtitle. Each button runs its
 * optional callback and then dismisses, and touches outside the dialog do not close it.
 */
package com.ixsaren.android.ui

import android.content.Context
import android.os.Bundle
import android.view.Window
import androidx.appcompat.app.AppCompatDialog
import com.ixsaren.android.databinding.CustomDialogBinding

class CustomSimpleDialog
  (
  context: Context,
  val title: String,
  private val subtitle: String?,
  private val buttonLeft: String,
  private val onButtonLeft: (() -> Unit)?,
  private val buttonRight: String,
  private val onButtonRight: (() -> Unit)?
) : AppCompatDialog(context) {

  private lateinit var binding: CustomDialogBinding

  // The views are filled here, which runs when the dialog is first shown, so the texts come from
  // the constructor values.
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    requestWindowFeature(Window.FEATURE_NO_TITLE)

    binding = CustomDialogBinding.inflate(layoutInflater)
    setContentView(binding.root)

    binding.dialogTitle.text = title
    binding.dialogText.text = subtitle
    binding.buttonLeft.text = buttonLeft
    binding.buttonRight.text = buttonRight
    // The callback runs before dismiss, so it still sees the dialog open. A null callback makes
    // the button only close the dialog.
    binding.buttonLeft.setOnClickListener {
      onButtonLeft?.invoke()
      dismiss()
    }
    binding.buttonRight.setOnClickListener {
      onButtonRight?.invoke()
      dismiss()
    }
    setCanceledOnTouchOutside(false)
  }

}
