package au.dorvetec.cskeyboard.core.model

import kotlinx.serialization.Serializable

/**
 * 备份 JSON 内的分类项。
 *
 * 只序列化业务字段：`name` + `sortOrder`。
 */
@Serializable
data class BackupCategory(
    val name: String,
    val sortOrder: Int,
)
