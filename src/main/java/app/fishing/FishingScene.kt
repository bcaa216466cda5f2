package app.fishing

/** What grandpa's fishing scenes share: how long he fishes and what he pulls out. */
class FishingScene {
    companion object {
        /** Seconds of fishing before he packs up. */
        fun maxDuration() = 120f

        /** What a failed catch brings up; the can ("banka") clanks as it lands. */
        fun garbageNames() = listOf("banka", "boot")

        /** The fish a catch brings up; the first, the gold fish, glows. */
        fun fishNames() = listOf("gold_fish", "perch", "pike")
    }
}
