package village.bench

/** Who sits on the village bench; made per attach over the landscape's model. */
class BenchController(val model: Any)
