package app.main

/**
 * LandscapeLinkInfo is a model class representing landscape parameters.
 */
class LandscapeLinkInfo {
    /**
     * These stay empty until LandscapeUrlParser fills them.
     */
    var url: String = ""
    var comment: String = ""
    var domain: String = ""
}
