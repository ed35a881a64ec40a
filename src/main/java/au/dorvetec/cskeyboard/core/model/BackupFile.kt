package au.dorvetec.cskeyboard.core.model

import kotlinx.serialization.Serializable

/**
 * 全量 JSON 备份文件的顶层结构。
 *
 *  - [schemaVersion]：备份文件的 schema 版本号，当前版本为 [CURRENT_SCHEMA_VERSION]。
 *  - [exportedAt]：导出时间的文本形式。
 *  - [app]：文件来源的应用名，见 [APP_NAME]。
 *  - [categories] / [phrases]：业务数据本体。
 */
@Serializable
data class BackupFile(
    val schemaVersion: Int,
    val exportedAt: String,
    val app: String,
    val categories: List<BackupCategory>,
    val phrases: List<BackupPhrase>,
) {
    /**
     * These are compile-time constants, inlined where used. Companion members are not serialized,
     * so they never appear as JSON fields.
     */
    companion object {
        /** 当前的 schema 版本。 */
        const val CURRENT_SCHEMA_VERSION: Int = 1

        /** 备份文件 "app" 字段使用的应用名。 */
        const val APP_NAME: String = "客服键盘"
    }
}
