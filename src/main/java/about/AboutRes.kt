/*
 * Gives the About screen's layout and its app bar and web view ids from R.
 */
package about

import yo.app.R

object AboutLayouts {
    val aboutActivity = R.layout.activity_about
}

object AboutIds {
    val appBar = R.id.app_bar
    val webView = R.id.web_view
}
