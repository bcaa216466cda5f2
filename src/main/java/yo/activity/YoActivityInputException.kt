package yo.activity

/**
 * An Exception subclass that carries only a message and no cause.
 */
class YoActivityInputException(message: String) : Exception(message)
