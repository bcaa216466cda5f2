/*
 * Binds settings items to reused rows that show only the title. setItems replaces the whole list
 * and redraws every row, and onItemClick receives the clicked row's position.
 */
package screen

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import settings.Item

/** The forecast providers, the chosen one marked; a click reports the row's position. */
class ForecastAdapter : RecyclerView.Adapter<ForecastAdapter.Holder>() {
    class Holder(view: View) : RecyclerView.ViewHolder(view)

    private var items: List<Item> = emptyList()
    var onItemClick: ((Int) -> Unit)? = null

    fun setItems(list: List<Item>) {
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.settings_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<TextView>(R.id.title).text = item.title
        // The shared row layout has a summary and a button, so both are hidden on every bind.
        holder.itemView.findViewById<View>(R.id.summary).visibility = View.GONE
        holder.itemView.findViewById<View>(R.id.button).visibility = View.GONE
        // The background is set in both cases, so a reused row does not keep an old highlight.
        holder.itemView.setBackgroundResource(if (item.isSelected) R.color.row_selected else android.R.color.transparent)
        // The position is read at click time, so it is current. It is RecyclerView.NO_POSITION
        // (-1) while the row is being removed.
        holder.itemView.setOnClickListener { onItemClick?.invoke(holder.adapterPosition) }
    }
}
