/*
 * Binds list items to two-line rows. The base adapter inflates or reuses each row, and then the
 * item's name and summary are written into its two text views.
 */
package adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import rs.lib.mp.ui.ListItem

/** Rows of a name and a summary, in a layout with android.R.id.text1 and text2. */
class LocationListAdapter(context: Context, private val layout: Int, items: List<ListItem>) :
    ArrayAdapter<ListItem>(context, layout, android.R.id.text1, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        // Items come from the non-null list passed in, so a position inside the count gives an
        // item.
        val item = getItem(position)!!
        view.findViewById<TextView>(android.R.id.text1).text = item.name
        // A null summary is written as an empty string, so a reused row keeps no earlier text.
        view.findViewById<TextView>(android.R.id.text2).text = item.getSummary() ?: ""
        return view
    }
}
