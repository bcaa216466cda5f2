package ufo

/**
 * Grandpa's side of the UFO's visit under the activity it was locked for (UfoActivity, the same
 * visit as the pets'): he stands in his idle while it arrives.
 */
class UfoScript(activityId: String) : UfoActivity(activityId) {
    private var idleAnimation = "idle"

    fun setIdleAnimation(name: String) {
        idleAnimation = name
    }

    override fun doStart() {
        getActor().playAnimation(idleAnimation, true)
        super.doStart()
    }
}
