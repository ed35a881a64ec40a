package au.dorvetec.cskeyboard.core.model

/**
 * How a backup is restored.
 */
enum class BackupImportMode {
    MERGE,

    REPLACE,
}
