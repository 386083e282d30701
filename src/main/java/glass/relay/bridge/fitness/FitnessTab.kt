/*
 * Lists the four fitness tabs: Today, Progress, Training and Scans.
 */
package glass.relay.bridge.fitness

enum class FitnessTab { Today, Progress, Training, Scans }
