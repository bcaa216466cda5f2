package stage

/** The last step of a scene: the actor idles until another script takes over. */
class IdleAction : action.Action() {
    override fun onStart() {
        getActor().playAnimation("idle", true)
        // In his routine the routine is what takes over: the scene ends here, before its queue could refill.
        if (getActor().script !== script()) script().finish().also { finish() }
    }
}
