/*
 * Turns the settings items into rows of one shared layout, showing or hiding the summary and
 * button by item type and sending clicks to the callbacks set on it. Callers fill items directly
 * and must send the matching notify calls themselves; updateItem redraws one row found by
 * equality. Every callback is optional, and a click with none set does nothing.
 */
package ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import i18n.Localization
import settings.HeaderItem
import settings.Item
import settings.ItemType
import settings.StationItem
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * The current weather sources: header, provider, station, loading and error rows. A provider row
 * reports its position to onItemClick, a station row to the station click; its button is the
 * station's action. Binding the last row tells the scroll end.
 */
class ProviderItemAdapter : RecyclerView.Adapter<ProviderItemAdapter.Holder>() {
    class Holder(view: View) : RecyclerView.ViewHolder(view)

    val items = mutableListOf<Item>()
    var onItemClick: ((Int) -> Unit)? = null
    private var onStationClick: ((Int) -> Unit)? = null
    private var onItemAction: ((Item) -> Unit)? = null
    private var onRetry: (() -> Unit)? = null
    private var onScrollEnd: ((Int) -> Unit)? = null
    private var onHeaderClick: ((HeaderItem) -> Unit)? = null

    fun setOnStationClick(cb: (Int) -> Unit) { onStationClick = cb }
    fun setOnItemAction(cb: (Item) -> Unit) { onItemAction = cb }
    fun setOnRetry(cb: () -> Unit) { onRetry = cb }
    fun setOnScrollEnd(cb: (Int) -> Unit) { onScrollEnd = cb }
    fun setOnHeaderClick(cb: (HeaderItem) -> Unit) { onHeaderClick = cb }

    fun indexOf(item: Item) = items.indexOf(item)

    /**
     * Redraws the row of an item already in the list; an item not found (index -1) is ignored.
     */
    fun updateItem(item: Item) {
        val i = items.indexOf(item)
        if (i >= 0) notifyItemChanged(i)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.settings_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val view = holder.itemView
        // A loading row shows the translated loading text instead of its own title.
        val title = when (item.type) {
            ItemType.TYPE_LOADING -> Localization.translate("Loading...")
            else -> item.title
        }
        view.findViewById<TextView>(R.id.title).text = title
        // Without the unlimited licence a station row says it is locked.
        val summary = if (item is StationItem && !YoModel.licenseManager.isUnlimited) {
            "${item.summary} · ${Localization.translate("Unlimited version")}"
        } else item.summary
        // A null summary hides the line, so the row leaves no blank gap; an empty string still
        // shows it.
        view.findViewById<TextView>(R.id.summary).apply {
            text = summary ?: ""
            visibility = if (summary == null) View.GONE else View.VISIBLE
        }
        val button = view.findViewById<Button>(R.id.button)
        // The button shows on station and error rows only: an error row labels it with its title
        // and retries, and a station row shows "i" and passes the item to onItemAction.
        button.visibility = if (item.type == ItemType.TYPE_STATION || item.type == ItemType.TYPE_ERROR) View.VISIBLE else View.GONE
        button.text = if (item.type == ItemType.TYPE_ERROR) item.title else "i"
        button.setOnClickListener { if (item.type == ItemType.TYPE_ERROR) onRetry?.invoke() else onItemAction?.invoke(item) }
        // Selection wins over header colouring, so a selected header gets the selected colour.
        val color = when {
            item.isSelected -> R.color.row_selected
            item is HeaderItem -> R.color.row_header
            else -> android.R.color.transparent
        }
        view.setBackgroundResource(color)
        view.setOnClickListener {
            // The position is read at click time, because the row may have moved since it was
            // bound.
            val pos = holder.adapterPosition
            when (item.type) {
                ItemType.TYPE_PROVIDER -> onItemClick?.invoke(pos)
                ItemType.TYPE_STATION -> onStationClick?.invoke(pos)
                ItemType.TYPE_HEADER -> onHeaderClick?.invoke(item as HeaderItem)
                else -> {}
            }
        }
        // Told after the layout pass: the next page changes the list, which a binding pass may not do.
        if (position == items.size - 1) view.post { onScrollEnd?.invoke(position) }
    }
}
