package yo.lib.mp.model.landscape

import android.net.Uri
import app.main.LandscapeUrlParser
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import rs.core.event.ValueSignal
import runtime.AppContextHolder
import java.io.File

/** How a landscape is shown: its sky cut-out and the pan and zoom its author chose. */
@Serializable
class LandscapeViewManifest {
    var wasSkyAutoMasked = false
    var panX = 0f
    var panY = 0f
    var scale = 1f
}

/** A landscape's description; it is changed only inside modifySealed(). */
@Serializable
class LandscapeManifest {
    val defaultView = LandscapeViewManifest()

    fun modifySealed(block: () -> Unit) = block()

    fun toJson() = Json.encodeToString(serializer(), this)
}

/** What changed in a landscape, handed to its listeners on apply(). */
class LandscapeInfoDelta {
    var manifest = false
        private set

    fun setManifest(b: Boolean) {
        manifest = b
    }
}

/** A landscape the user made, kept in the app's files under landscapes/<id>. */
class LandscapeInfo(val id: String) {
    val manifest = LandscapeManifest()
    /** The shown landscape is stale and is to be loaded again. */
    var reloadPending = false
    val onChange = ValueSignal<LandscapeInfoDelta>()
    private var delta: LandscapeInfoDelta? = null

    val dir: File
        get() = File(AppContextHolder.appContext().filesDir, "landscapes/$id")

    fun requestDelta() = delta ?: LandscapeInfoDelta().also { delta = it }

    fun apply() {
        val d = delta ?: return
        delta = null
        onChange.fire(d)
    }

    companion object {
        /** A landscape of the landscape server: http://landscape.<domain>/l/<short id>. */
        fun isRemote(landscapeId: String): Boolean {
            val uri = Uri.parse(landscapeId)
            return (uri.scheme == "http" || uri.scheme == "https") && uri.host?.startsWith("landscape.") == true && uri.path?.startsWith("/l/") == true
        }

        fun isNative(landscapeId: String) = landscapeId.startsWith(LandscapeUrlParser.NATIVE_ID_PREFIX)
    }
}

object LandscapeInfoCollection {
    private val infos = mutableMapOf<String, LandscapeInfo>()

    fun add(info: LandscapeInfo) {
        infos[info.id] = info
    }

    fun get(id: String): LandscapeInfo = checkNotNull(infos[id]) { "No landscape $id" }

    fun getOrNull(id: String): LandscapeInfo? = infos[id]
}
