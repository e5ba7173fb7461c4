/*
 * A reusable RecyclerView adapter that shows each item as a one-line text row, optionally with a
 * picture above it. Callers supply three functions: one that builds the label, one that picks a
 * drawable, and one that handles a tap. The subclasses in this package only fill these in.
 */
package com.ralvovo.dragon.innovateCda.view

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Rows of one text (with a picture above it when image gives one); a tap hands the item to onClick. */
open class TextListAdapter<T>(
    var items: List<T>,
    private val text: (Context, T) -> CharSequence,
    private val image: (T) -> Int = { 0 },
    private val onClick: (T) -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = items.size

    // The platform layout simple_list_item_1 has a TextView as its root view. onBindViewHolder
    // relies on that when it casts itemView.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView as TextView
        val item = items[position]
        view.text = text(view.context, item)
        // The picture goes in the top drawable slot. The default image function returns 0, which
        // the platform treats as no drawable.
        view.setCompoundDrawablesWithIntrinsicBounds(0, image(item), 0, 0)
        // The listener is set again on every bind, so a recycled row always reports the item it
        // currently shows.
        view.setOnClickListener { onClick(item) }
    }
}
