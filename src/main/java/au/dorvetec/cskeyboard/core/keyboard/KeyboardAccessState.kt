/*
 * Load outcome; LOAD_FAILED makes the presenter skip content and show a failure notice.
 */
package au.dorvetec.cskeyboard.core.keyboard

enum class KeyboardAccessState {
    AVAILABLE,
    LOAD_FAILED,
}
