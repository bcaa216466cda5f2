/*
 * The four seasons with their ids, winter first, as SeasonInfo's three-month index expects.
 */
package season

class SeasonMap {
    enum class Season(val id: String) { WINTER("winter"), SPRING("spring"), SUMMER("summer"), AUTUMN("autumn") }
}
