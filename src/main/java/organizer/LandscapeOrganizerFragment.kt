/*
 * Builds the organizer screen in code: a vertical layout with an optional reply header above a
 * RecyclerView of landscape rows. onCreateView reads the arguments, builds the row list from the
 * native repository plus, when needed, one transient row, and scrolls to the requested landscape.
 * onViewCreated then fires onReadyCallback. The inner Adapter draws each row as a TextView with an
 * asset thumbnail, and a click hands the row's landscape id to the activity's view model.
 */
package organizer

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import landscapes.NativeLandscapeRepository
import rs.core.event.ValueSignal
import viewmodel.LandscapeOrganizerViewModel
import yo.host.ui.landscape.OrganizerViewModelFactory

/**
 * Lists the app's native landscapes and the one its arguments name (extra_scroll_to_landscape),
 * scrolled to that one; a picked row goes to the activity's view model.
 */
class LandscapeOrganizerFragment : Fragment() {
    /** Fires with this fragment once its list is shown. */
    val onReadyCallback = ValueSignal<Fragment>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // With no arguments an empty Bundle is used, so every lookup below yields null or false
        // and only native rows appear.
        val args = arguments ?: Bundle()
        val scrollTo = args.getString(EXTRA_SCROLL_TO_LANDSCAPE)
        // The reply parameters, when present, add a header line and give the transient row its
        // thumbnailUrl. The cast to a map with String keys is unchecked.
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val reply = args.getSerializable(EXTRA_REPLY_TO_COMMENT_PARAMS) as Map<String, Any?>?
        val items = NativeLandscapeRepository.ids.map { id ->
            LandscapeViewItem(CATEGORY_NATIVE, id).apply { thumbnailUrl = NativeLandscapeRepository.getThumbnailUrl(id) }
        }.toMutableList()
        // A landscape to scroll to that is not native gets its own row at the end, marked
        // transient and labelled " (card)". For example, ids [a, b] with scrollTo x give the rows
        // a, b, x. A native id adds no row.
        if (scrollTo != null && items.none { it.landscapeId == scrollTo }) {
            items.add(LandscapeViewItem(CATEGORY_OTHER, scrollTo).apply {
                setTransient(true)
                // This is null when there is no reply or the map has no "thumbnailUrl".
                thumbnailUrl = reply?.get("thumbnailUrl") as String?
            })
        }

        val layout = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        if (reply != null) layout.addView(TextView(requireContext()).apply { text = "Reply to comment " + reply["comment"] })
        val list = RecyclerView(requireContext())
        list.layoutManager = LinearLayoutManager(requireContext())
        // The adapter gets scrollTo so it can highlight that row.
        list.adapter = Adapter(items, scrollTo)
        layout.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // This is -1 when scrollTo is null or matches no row, and then no scroll happens.
        val index = items.indexOfFirst { it.landscapeId == scrollTo }
        if (index >= 0) {
            if (args.getBoolean(EXTRA_SCROLL_TO_MIDDLE)) {
                // list.height is 0 before layout, so the scroll is posted and reads the height
                // later. The row's top then sits half the list's height down, for example 400 px
                // in an 800 px list.
                list.post { (list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(index, list.height / 2) }
            } else {
                // This only brings the row into view, at no set offset.
                list.scrollToPosition(index)
            }
        }
        return layout
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The view returned by onCreateView exists by now, so listeners receive a fragment whose
        // list is built.
        onReadyCallback.fire(this)
    }

    private fun select(item: LandscapeViewItem) {
        // The view model is scoped to the activity, so whatever else uses that activity's
        // LandscapeOrganizerViewModel sees the selection.
        ViewModelProvider(requireActivity(), OrganizerViewModelFactory.create()).get(LandscapeOrganizerViewModel::class.java).select(item.landscapeId)
    }

    private inner class Adapter(val items: List<LandscapeViewItem>, val scrollTo: String?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size

        /**
         * Every row is a plain TextView made in code, with 24 px padding and a 24 px gap before
         * the left thumbnail.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context).apply {
            setPadding(24, 24, 24, 24)
            compoundDrawablePadding = 24
        }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            val row = holder.itemView as TextView
            row.text = item.landscapeId + if (item.isTransient()) " (card)" else ""
            // The landscape scrolled to stands out from the rest.
            row.setBackgroundColor(if (item.landscapeId == scrollTo) Color.LTGRAY else Color.TRANSPARENT)
            // A null drawable clears the thumbnail, so a reused row drops its previous item's
            // picture.
            row.setCompoundDrawablesWithIntrinsicBounds(loadThumbnail(item), null, null, null)
            // The listener is replaced on each bind, so a reused row selects its current item.
            row.setOnClickListener { select(item) }
        }

        /** Only thumbnails shipped in the assets are shown; remote ones are not fetched. */
        private fun loadThumbnail(item: LandscapeViewItem): BitmapDrawable? {
            val path = item.thumbnailUrl?.takeIf { it.startsWith(ASSET_URL) }?.removePrefix(ASSET_URL) ?: return null
            // use closes the asset stream. A stream that cannot be decoded gives null and no
            // drawable.
            val bitmap = requireContext().assets.open(path).use { BitmapFactory.decodeStream(it) } ?: return null
            return BitmapDrawable(resources, bitmap)
        }
    }

    companion object {
        const val EXTRA_SCROLL_TO_LANDSCAPE = "extra_scroll_to_landscape"
        const val EXTRA_SCROLL_TO_MIDDLE = "extra_scroll_to_middle"
        const val EXTRA_REPLY_TO_COMMENT_PARAMS = "reply_to_comment_params"
        /**
         * Repository rows use the native category, and the transient row uses the other one.
         */
        private const val CATEGORY_NATIVE = "native"
        private const val CATEGORY_OTHER = "some other category"
        private const val ASSET_URL = "file:///android_asset/"
    }
}
