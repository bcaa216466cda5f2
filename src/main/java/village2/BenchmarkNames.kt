package village2

// The village's two people: the bench names of village2 and the enum of the dog's bench plays are one type.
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
