/*
 * Snapshot the presenter builds; READY sets empty notice strings, other modes take them from
 * KeyboardStrings.
 */
package au.dorvetec.cskeyboard.core.keyboard

import au.dorvetec.cskeyboard.core.model.Phrase

data class KeyboardState(
    val mode: KeyboardContentMode,
    val categories: List<KeyboardCategoryItem>,
    val phrases: List<Phrase>,
    val searchQuery: String,
    val selectedCategoryId: Long?,
    val noticeTitle: String,
    val noticeMessage: String,
)
