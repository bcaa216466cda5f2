/*
 * Describes the weather kinds a user can report and shows them as a list of clickable icons. Each
 * WeatherItem holds an id, a selection flag, a night flag and an optional fixed icon.
 * WeatherItemAdapter reads these on every bind, so a caller changes an item and then rebinds it to
 * update the row. Clicks are passed back through one listener.
 */
package weather

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import i18n.Localization
import icons.WeatherIcons
import yo.app.R

/** A weather the user can report; its icon follows the id and the night, unless one is set. */
class WeatherItem(private val id: String) {
    private var icon: Int? = null
    private var selected = false
    private var night = false

    fun getId() = id

    fun setIcon(icon: Int) {
        this.icon = icon
    }

    /**
     * A set icon always wins. Otherwise the icon is looked up by id and the night flag, so calling
     * setNight changes the result on the next bind.
     */
    fun getIcon(): Int = icon ?: WeatherIcons.get(id, night)

    fun setSelected(b: Boolean) {
        selected = b
    }

    fun isSelected() = selected

    fun setNight(b: Boolean) {
        night = b
    }

    /**
     * The id is first mapped to an English title and then translated. For example, "partlyCloudy"
     * becomes "Partly cloudy". An id missing from the map is passed to translate unchanged.
     */
    fun getTitle(): CharSequence = Localization.translate(TITLES[id] ?: id)

    private companion object {
        val TITLES = mapOf(
            "rain" to "Rain", "overcast" to "Overcast", "partlyCloudy" to "Partly cloudy", "clear" to "Clear",
            "thunderstorm" to "Thunderstorm", "snow" to "Snow", "snowAndRain" to "Snow and rain"
        )
    }
}

/** The weather icons; the selected one stands on a coloured background. */
class WeatherItemAdapter(private val items: List<WeatherItem>) : RecyclerView.Adapter<WeatherItemAdapter.Holder>() {
    class Holder(view: View) : RecyclerView.ViewHolder(view)

    private var listener: ((WeatherItem) -> Unit)? = null

    fun setOnItemClickListener(l: (WeatherItem) -> Unit) {
        listener = l
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.weather_item, parent, false))

    /**
     * Every field of the row is set again on each bind, because RecyclerView reuses views that
     * still hold another item's icon, background and click handler.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val icon = holder.itemView.findViewById<ImageView>(R.id.icon)
        icon.setImageResource(item.getIcon())
        icon.contentDescription = item.getTitle()
        // The transparent case clears a highlight left behind by a recycled row that was selected.
        holder.itemView.setBackgroundResource(if (item.isSelected()) R.color.row_selected else android.R.color.transparent)
        // The listener is read when the click happens, not when the row is bound, so a listener
        // set later still receives clicks on rows already shown. While it is null, clicks do
        // nothing.
        holder.itemView.setOnClickListener { listener?.invoke(item) }
    }
}
