package actor

class Command {
    /** Puts the village in a state (an activity going on) until the state is removed. */
    class StateCommand(val state: String)
}
