package host

import yo.lib.mp.model.YoModel

object AppHost {
    val model: YoModel
        get() = YoModel
}
