package com.ixsaren.android.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.RecyclerView
import com.ixsaren.android.R
import com.ixsaren.android.databinding.CustomChoiceDialogBinding

/**
 * Two-button dialog over a read-only list of options. Each button runs its callback, then closes
 * the dialog.
 */
class CustomChoiceDialog
  (
  context: Context,
  val title: String,
  private val optionsList: ArrayList<String>,
  private val buttonLeft: String,
  private val onButtonLeft: () -> Unit,
  private val buttonRight: String,
  private val onButtonRight: () -> Unit
) : AppCompatDialog(context) {

  private lateinit var binding: CustomChoiceDialogBinding

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Must come before setContentView, because window features cannot be requested once content is
    // set.
    requestWindowFeature(Window.FEATURE_NO_TITLE)

    binding = CustomChoiceDialogBinding.inflate(layoutInflater)
    setContentView(binding.root)

    // Set dialog title
    binding.choiceDialogTitle.text = title

    // Populate the RecyclerView with options
    val adapter = CustomAdapter(optionsList)
    // Rows are display only. The adapter sets no click listeners.
    binding.choiceDialogList.adapter = adapter

    binding.choiceButtonLeft.text = buttonLeft
    binding.choiceButtonRight.text = buttonRight
    // The callback runs before dismiss, while the dialog is still showing.
    binding.choiceButtonLeft.setOnClickListener {
      onButtonLeft()
      dismiss()
    }
    binding.choiceButtonRight.setOnClickListener {
      onButtonRight()
      dismiss()
    }
    // Only outside touches are blocked. Back still cancels without running either callback.
    setCanceledOnTouchOutside(false)
  }

  // Row count follows dataSet, so an empty list shows no rows.
  class CustomAdapter(private val dataSet: List<String>) :
    RecyclerView.Adapter<CustomAdapter.ViewHolder>() {

    /**
     * Provide a reference to the type of views that you are using
     * (custom ViewHolder)
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
      val textView: TextView

      init {
        // dialog_choice_item must contain a TextView with id textView, or this non-null lookup
        // fails.
        textView = view.findViewById(R.id.textView)
      }
    }
    // Create new views
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
      // Create a new view, which defines the UI of the list item
      val view = LayoutInflater.from(viewGroup.context)
        .inflate(R.layout.dialog_choice_item, viewGroup, false)

      return ViewHolder(view)
    }

    // Replace the contents of a view
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

      // Get element from your dataset at this position and replace the
      // contents of the view with that element
      viewHolder.textView.text = dataSet[position]
    }

    // Return the size of your dataset
    override fun getItemCount() = dataSet.size

  }
}
