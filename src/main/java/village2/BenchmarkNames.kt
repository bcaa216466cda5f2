package village2

// Human: one of the village's two people, each with a place on the bench.
import village2.BenchmarkNames as Human

enum class BenchmarkNames {
    GRANDPA, GRANDMA;

    companion object {
        /**
         * Any value other than GRANDPA maps to the grandma name.
         */
        fun benchmarkName(human: Human) = if (human == Human.GRANDPA) "grandpa_bench" else "grandma_bench"
    }
}
