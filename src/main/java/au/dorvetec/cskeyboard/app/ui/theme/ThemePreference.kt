package au.dorvetec.cskeyboard.app.ui.theme

/** Theme choice for the app's Compose screens. */
enum class ThemePreference {
    /** Follow Android system Night mode. */
    SYSTEM,
    /**
     * Always uses this scheme, whatever the system setting.
     */
    LIGHT,
    DARK,
}
