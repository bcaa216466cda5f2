/*
 * Checks the navigation back stack: what each pop exposes to listeners, peeking, trimming from the
 * bottom and clearing, and how location items compare and refuse a null id.
 */
package app.main

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class YoBackStackTest {
    @Test
    fun popDispatchesNewTopAndNullWhenEmpty() {
        val stack = YoBackStack()
        val tops = mutableListOf<YoBackStack.BackStackItem?>()
        // Records the item of every event; the cast fails the test if any other event type is
        // dispatched.
        stack.events.add { tops.add((it as YoBackStack.ItemChangedEvent).item) }
        stack.putItem(YoBackStack.LocationSelectItem("gn:1"))
        stack.putItem(YoBackStack.LocationSelectItem("gn:1"))
        stack.putItem(YoBackStack.LocationSelectItem("gn:2"))
        assertTrue(stack.popItem())
        // Two pushes of an equal gn:1 item count once, so only two pops succeed and the third, on
        // the empty stack, returns false.
        assertTrue(stack.popItem())
        assertFalse(stack.popItem())
        // Only the pops are recorded, gn:1 and then null for the emptied stack, so putItem is
        // expected to dispatch nothing.
        assertEquals(listOf(YoBackStack.LocationSelectItem("gn:1"), null), tops)
        assertTrue(stack.isEmpty)
    }

    @Test
    fun peekClearAndRemoveBottom() {
        val stack = YoBackStack()
        assertNull(stack.peek())
        stack.putItem(YoBackStack.LocationSelectItem("gn:1"))
        stack.putItem(YoBackStack.LocationSelectItem("gn:2"))
        stack.removeBottomItem()
        assertEquals(YoBackStack.LocationSelectItem("gn:2"), stack.peek())
        stack.clear()
        assertTrue(stack.isEmpty)
    }

    @Test
    fun locationItemsCompareTypeAndId() {
        assertNotEquals(YoBackStack.LocationSelectItem("gn:1"), YoBackStack.LocationSelectItem("gn:2"))
    }

    @Test(expected = NullPointerException::class)
    fun nullLocationIdIsRefused() {
        YoBackStack.LocationSelectItem(null)
    }
}
