/*
 * Which view the presenter chose: phrases, no data, no matches, or load failure.
 */
package au.dorvetec.cskeyboard.core.keyboard

enum class KeyboardContentMode {
    READY,
    EMPTY,
    NO_RESULTS,
    LOAD_FAILED,
}
