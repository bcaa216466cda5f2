package settings

enum class ItemType {
    TYPE_HEADER, TYPE_PROVIDER, TYPE_STATION, TYPE_LOADING, TYPE_ERROR
}

/** A row of the weather source lists. */
open class Item(val type: ItemType, val id: String = "", val title: String = "", val summary: String? = null) {
    var isSelected = false
}

/** A header row; the footer is one too, and a click on either opens the stations map. */
class HeaderItem(title: String) : Item(ItemType.TYPE_HEADER, title = title)

class StationItem(id: String, title: String, val distanceKm: Double, val lat: Double, val lon: Double) :
    Item(ItemType.TYPE_STATION, id, title, String.format(java.util.Locale.US, "%.1f km", distanceKm))

/** The stations failed to load: message is the retry button's text, details the error. */
class ErrorItem(message: String, details: String) : Item(ItemType.TYPE_ERROR, title = message, summary = details)
