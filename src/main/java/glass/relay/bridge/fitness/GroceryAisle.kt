package glass.relay.bridge.fitness

/** An ingredient's aisle on the wire. Values that match no aisle map to [Other]. */
enum class GroceryAisle(val wire: String) {
    Produce("produce"),
    MeatFish("meat_fish"),
    DairyEggs("dairy_eggs"),
    Bakery("bakery"),
    Pantry("pantry"),
    Frozen("frozen"),
    Drinks("drinks"),
    Other("other");

    companion object {
        /**
         * Matching is exact and case-sensitive, so null, "Produce" or unknown values give Other.
         */
        fun of(raw: String?): GroceryAisle = entries.firstOrNull { it.wire == raw } ?: Other
    }
}
