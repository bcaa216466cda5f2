/*
 * Abstracts where an XML parser comes from. The resource locator opens a compiled XML resource by
 * its id.
 */
package platform

import android.content.Context
import org.xmlpull.v1.XmlPullParser

/** Where an XML document is found. */
interface XmlLocator {
    fun open(): XmlPullParser
}

class XmlResourceLocator(private val context: Context, private val xmlResId: Int) : XmlLocator {
    override fun open(): XmlPullParser = context.resources.getXml(xmlResId)
}
