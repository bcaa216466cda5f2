package task

/** A scene an actor plays; callbacks queued in it receive it. */
interface Scene {
    fun getId(): String
}
