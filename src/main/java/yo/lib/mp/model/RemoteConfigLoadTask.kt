/*
 * Walks an XML file of defaults and copies each key and value pair into the remote config.
 */
package yo.lib.mp.model

import org.xmlpull.v1.XmlPullParser
import platform.XmlLocator
import rs.core.task.Task

/** Reads the defaults' <entry><key/><value/></entry> pairs into the model's remote config. */
class RemoteConfigLoadTask(private val defaults: XmlLocator) : Task() {
    override fun doInit() {
        val parser = defaults.open()
        // tag is the innermost open element. Clearing it on every end tag means that whitespace
        // between elements is not read as a key or a value.
        var tag: String? = null
        var key: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.END_TAG -> tag = null
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> YoModel.remoteConfig.setValue(checkNotNull(key), parser.text.trim())
                }
            }
        }
    }
}
