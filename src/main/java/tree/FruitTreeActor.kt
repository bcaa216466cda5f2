package tree

import parts.StaticObjectPart

/** A tree of the landscape; the fruit name is null for a tree without fruit. */
class FruitTreeActor(width: Float, name: String, val fruitName: String?) : StaticObjectPart(name, width) {
    var treeScale = 1f
}
