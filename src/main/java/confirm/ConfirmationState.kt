package confirm

/** A question the screen asks before the view model goes on. */
class ConfirmationState(val message: String)
