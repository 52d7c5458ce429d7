package com.ixsaren.android.ui.login

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.ixsaren.android.databinding.LiveIdItemBinding

/**
 * Rows of the LiveIDs an SSO account may log in with, one live_id_item card each. A tap on a row
 * passes its LiveID to the listener, if one is set.
 */
class LiveIdsAdapter(private val list: List<String>) :
    RecyclerView.Adapter<LiveIdsAdapter.ViewHolder>() {

    interface OnClickListener {
        fun onItemClick(item: String)
    }

    private var listener: OnClickListener? = null

    fun setOnClickListener(onClickListener: OnClickListener) {
        listener = onClickListener
    }

    class ViewHolder(val binding: LiveIdItemBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LiveIdItemBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        holder.binding.textView.text = item
        holder.binding.root.setOnClickListener { listener?.onItemClick(item) }
    }

    override fun getItemCount() = list.size
}
