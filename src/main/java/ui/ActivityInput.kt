package ui

import time.TimeUtil

/** What an activity was launched to show; a subclass fills it from the launch intent. */
open class ActivityInput {
    var locationId: String? = null
    var landscapeUri: String? = null
    var date: Long = TimeUtil.NaN
    var time: Long = TimeUtil.NaN
    var isLive = false
    var isDefaultLaunch = false
}
