package glass.relay.bridge.meet

import glass.relay.bridge.wake.AgentName

/**
 * Decides what the name published by the box changes for the agent name.
 */
object BoxGivenName {
    /** Key for the last name seen from the box. */
    const val SEEN_KEY = "agent.name.fromBox"

    /**
     * The verdict on a box name.
     * @property seen        The normalized box name.
     * @property name        The name to adopt, or null when nothing is adopted.
     * @property turnsOnListening True when a name is adopted and the glasses are paired.
     * @property echo        The box name was told recently.
     */
    data class Adoption(
        val seen: String,
        val name: String?,
        val turnsOnListening: Boolean,
        val echo: Boolean = false,
    )

    /**
     * @param boxName   The name the box publishes.
     * @param lastSeen  [SEEN_KEY]: the last name this box showed.
     * @param stored    The agent name already stored.
     * @param glassesPaired Whether glasses are paired.
     * @param offered   The names that may be adopted.
     * @param toldRecently Names told recently.
     * @return null when there is no box name or it is unchanged since [lastSeen].
     */
    fun of(
        boxName: String?,
        lastSeen: String?,
        stored: String?,
        glassesPaired: Boolean,
        offered: List<String> = AgentName.choices,
        toldRecently: List<String> = emptyList(),
    ): Adoption? {
        /**
         * An absent name, or one that normalizes to null, yields no verdict at all.
         */
        val name = AgentName.normalized(boxName) ?: return null
        // An unchanged name changes nothing.
        if (AgentName.normalized(lastSeen)?.equals(name, ignoreCase = true) == true) return null

        // A name told recently is only an echo.
        if (toldRecently.any { it.equals(name, ignoreCase = true) }) {
            // An echo still reports the seen name, but adopts nothing and leaves listening off.
            return Adoption(seen = name, name = null, turnsOnListening = false, echo = true)
        }

        // Adopt the offered spelling, unless the stored name already is this one.
        var adopted = offered.firstOrNull { it.equals(name, ignoreCase = true) }
        /**
         * Matching the stored name, like a name missing from offered, still returns a verdict with
         * seen filled in, just with nothing adopted.
         */
        val picked = AgentName.normalized(stored)
        if (picked != null && picked.equals(name, ignoreCase = true)) {
            adopted = null
        }
        /**
         * Listening turns on only when something is adopted and glasses are paired.
         */
        return Adoption(seen = name, name = adopted, turnsOnListening = adopted != null && glassesPaired)
    }
}
