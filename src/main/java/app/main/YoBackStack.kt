/*
 * Holds navigation items in a list whose last element is the top. putItem skips an item equal to
 * the current top. popItem removes the top and dispatches an ItemChangedEvent carrying the new
 * top, or null once the stack is empty, and it is the only method that dispatches. clear, popItem
 * and putItem assert the main thread, while peek, isEmpty and removeBottomItem do not.
 */
package app.main

import java.util.LinkedList
import rs.core.event.Event
import rs.core.event.Signal
import rs.core.p
import threading.ThreadUtil
import validation.NullChecks

/**
 * Back stack of navigation items.
 */
class YoBackStack {
    /**
     * The last element is the top of the stack.
     */
    private val items: MutableList<BackStackItem> = LinkedList<BackStackItem>()
    @JvmField
    var events: Signal = Signal()


    fun clear() {
        ThreadUtil.assertMainThread()
        p(T, "clear")
        items.clear()
    }

    fun peek(): BackStackItem? {
        if (items.isEmpty()) {
            return null
        }
        return items[items.size - 1]
    }

    val isEmpty: Boolean
        get() = items.isEmpty()

    fun popItem(): Boolean {
        ThreadUtil.assertMainThread()
        p(T, "popItem: count=" + items.size)
        // Popping an empty stack returns false and dispatches no event.
        if (items.isEmpty()) return false
        items.removeAt(items.size - 1)
        val top: BackStackItem? = if (!items.isEmpty()) items[items.size - 1] else null
        val event = ItemChangedEvent(top)
        events.dispatch(event)
        return true
    }

    fun putItem(item: BackStackItem) {
        ThreadUtil.assertMainThread()
        val count = items.size
        p(T, "putItem: $item")
        if (!items.isEmpty()) {
            val last: BackStackItem = items[items.size - 1]
            // Uses equals, so LocationSelectItem("gn:1") pushed twice is stored once, while "gn:1"
            // then "gn:2" are both kept.
            if (last == item) return
        }
        items.add(item)
        p(T, "putItem: items before " + count + ", " + items.size)
    }

    fun removeBottomItem() {
        p(T, "removeBottomItem")
        // Removes the oldest item without an event. On an empty stack removeAt(0) throws
        // IndexOutOfBoundsException.
        items.removeAt(0)
    }

    abstract class BackStackItem {
        /**
         * Subclasses should provide their item type string.
         */
        private val type: String

        /**
         * Subclasses should provide their item type string.
         */
        constructor(type: String) {
            this.type = type
        }

        /**
         * The base class compares type strings only, so subclasses must add their own fields.
         */
        override fun equals(other: Any?): Boolean {
            if (other == null) return false
            if (this === other) return true
            val item = other as BackStackItem
            return type == item.type
        }

        override fun toString(): String {
            return type
        }
    }

    class LocationSelectItem : BackStackItem {
        @JvmField
        var locationId: String?

        constructor(locationId: String?) : super("location") {
            NullChecks.checkNotNull(locationId, "locationId can't be null")
            this.locationId = locationId
        }

        override fun equals(other: Any?): Boolean {
            // Two items are equal only when they have the same type, are both LocationSelectItem
            // and have the same locationId.
            if (!super.equals(other)) return false
            if (other !is LocationSelectItem) return false
            return locationId == other.locationId
        }

        override fun toString(): String {
            return super.toString() + String.format(", location=%s", locationId)
        }
    }

    /**
     * item holds the stack's new top after a pop, or null when the stack is empty.
     */
    class ItemChangedEvent(item: BackStackItem?) : Event(Event.defaultType()) {
        @JvmField
        var item: BackStackItem? = null

        init {
            this.item = item
        }
    }

    companion object {
        private const val T: String = "YoBackStack"
    }
}
