package asset

/** An asset an arena holds until it is released. */
class LoadedAsset(val path: String) {
    var isReleased = false
        private set

    fun release() {
        isReleased = true
    }
}
