package glass.relay.bridge.fitness

/**
 * The fitness verb set. Each verb carries its wire spelling and its unsticking window.
 */
enum class FitnessVerb(val wire: String) {
    /**
     * The wire string is what gets sent, so renaming a constant leaves it unchanged, while editing
     * a wire string changes it.
     */
    ProfileSet("profile.set"),
    WeightAdd("weight.add"),
    WeightRemove("weight.remove"),
    MealPhoto("meal.photo"),
    MealLook("meal.look"),
    MealText("meal.text"),
    MealFix("meal.fix"),
    MealRemove("meal.remove"),
    SetAdd("set.add"),
    SetRemove("set.remove"),
    PlanMake("plan.make"),
    PlanRemove("plan.remove"),
    Tutorial("tutorial"),
    ScanBody("scan.body"),
    ScanFace("scan.face"),
    ScanRemove("scan.remove"),
    TargetSet("target.set"),
    Groceries("groceries"),
    GroceriesCheck("groceries.check"),
    GroceriesRemove("groceries.remove"),
    ActivityAdd("activity.add"),
    Progress("progress"),
    Scans("scans"),
    Photo("photo");

    /** Its unsticking window in seconds: scans get the longest, looks and the other long calls 90,
     *  everything else 30. */
    val patienceSeconds: Int
        get() = when (this) {
            // Scans get 130 seconds, the longest window; any verb not listed here falls to 30.
            ScanBody, ScanFace -> 130
            MealPhoto, MealLook, MealText, PlanMake, Tutorial, Groceries -> 90
            else -> 30
        }
}
