package res

import yo.app.R

object BoolValues {
    val darkTheme = R.bool.dark_theme
}

object ItemLayouts {
    // A title line and a summary line, as the location list shows them.
    val listItem = android.R.layout.simple_list_item_2
}
