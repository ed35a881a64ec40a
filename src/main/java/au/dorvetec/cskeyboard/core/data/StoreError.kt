/*
 * Data-layer failures, each carrying a fixed message or one built from its field. As Exceptions
 * they can be thrown, and being sealed lets a when over them be exhaustive.
 */
package au.dorvetec.cskeyboard.core.data

sealed class StoreError(message: String) : Exception(message) {
    data object NotFound : StoreError("record not found")
    data object EmptyCategoryName : StoreError("category name is empty")
    data class DuplicateCategoryName(val name: String) : StoreError("duplicate category: $name")
    data object EmptyContent : StoreError("phrase content is empty")
    data class UnsupportedSchema(val version: Int) : StoreError("unsupported backup schema: $version")
    data class InvalidBackup(val reason: String) : StoreError("invalid backup: $reason")
}
