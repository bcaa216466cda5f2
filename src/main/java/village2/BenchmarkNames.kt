package village2

object BenchmarkNames {
    /**
     * Any value other than GRANDPA maps to the grandma name.
     */
    fun benchmarkName(human: Human) = if (human == Human.GRANDPA) "grandpa_bench" else "grandma_bench"
}
