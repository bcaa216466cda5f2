package stage

import village2.Timeout

/**
 * A script an actor runs: its own work (doStart, ended by finish) and then its steps in order, with
 * parallel scripts alongside. It finishes when all of them have; cancel stops the whole tree.
 */
open class StageScript {
    private var scriptActor: StageActor? = null
    private var flagBits = 0u
    private var scriptTag: String? = null
    private val steps = ArrayList<Pair<StageScript, (() -> Unit)?>>()
    private val parallels = ArrayList<StageScript>()
    private val startCallbacks = ArrayList<() -> Unit>()
    private var onFinish: (() -> Unit)? = null
    private var running = 0
    var isRunning = false
        private set
    var isCancelled = false
        private set
    var isFinished = false
        private set

    fun setActor(actor: StageActor) {
        scriptActor = actor
    }

    open fun getActor(): StageActor = checkNotNull(scriptActor) { "script has no actor" }

    fun setFlags(flags: UInt) {
        flagBits = flags
    }

    fun getFlags(): UInt = flagBits

    fun setTag(tag: String) {
        scriptTag = tag
    }

    fun getTag(): String? = scriptTag

    fun add(s: StageScript) {
        steps.add(s to null)
    }

    fun addStep(s: StageScript) = add(s)

    /** The callback runs when the step has finished, before the next step starts. */
    fun addThen(s: StageScript, then: () -> Unit) {
        steps.add(s to then)
    }

    fun addParallel(s: StageScript) {
        parallels.add(s)
    }

    protected fun hasSteps() = steps.isNotEmpty() || parallels.isNotEmpty()

    fun doOnStart(callback: () -> Unit) {
        startCallbacks.add(callback)
    }

    open fun start(actor: StageActor, onFinish: (() -> Unit)? = null) {
        if (scriptActor == null) scriptActor = actor
        this.onFinish = onFinish
        isRunning = true
        for (callback in startCallbacks) callback()
        running = 1 + parallels.size
        for (p in parallels) p.start(getActor()) { childDone() }
        doStart()
    }

    /** The script's own work; a script that takes time overrides it and calls finish() when done. */
    protected open fun doStart() {
        finish()
    }

    private var ownDone = false

    /** A script that gave up (its target was gone) finishes failed. */
    private var failed = false

    val cancelled: Boolean get() = isCancelled

    fun isFailed() = failed

    protected fun fail() {
        failed = true
        finish()
    }

    /** Ends the script's own work, once; its steps follow. */
    open fun finish() {
        if (!isRunning || ownDone) return
        ownDone = true
        runStep(0)
    }

    private fun runStep(index: Int) {
        if (!isRunning) return
        if (index >= steps.size) {
            childDone()
            return
        }
        val (s, then) = steps[index]
        s.start(getActor()) {
            then?.invoke()
            runStep(index + 1)
        }
    }

    private fun childDone() {
        if (!isRunning || --running > 0) return
        isRunning = false
        isFinished = true
        doFinish()
        onFinish?.invoke()
    }

    open fun cancel() {
        if (!isRunning) return
        isRunning = false
        isCancelled = true
        for ((s, _) in steps) s.cancel()
        for (p in parallels) p.cancel()
        doCancel()
    }

    protected open fun doCancel() {}

    protected open fun doFinish() {}

    /** Runs the block after the delay unless the script was cancelled meanwhile. */
    protected fun later(delayMs: Float, block: () -> Unit) {
        Timeout(delayMs) { if (isRunning) block() }.start()
    }
}

/** Plays one animation to its end (a looped one for the given time). */
open class AnimationScript(private val animation: String, private val loopMs: Float = 0f) : StageScript() {
    override fun doStart() {
        if (loopMs > 0f) {
            getActor().playAnimation(animation, true)
            later(loopMs) { finish() }
            return
        }
        getActor().playAnimation(animation) { if (isRunning) finish() }
    }
}

/** Plays the animations in order. */
open class AnimationsScript(vararg animations: String) : StageScript() {
    init {
        for (a in animations) add(AnimationScript(a))
    }
}
