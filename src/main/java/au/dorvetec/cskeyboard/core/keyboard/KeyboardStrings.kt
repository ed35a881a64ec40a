/*
 * Holds the keyboard UI text as one immutable value: the label for the "all" chip plus title and
 * message pairs for the empty, no-results and load-failed states.
 */
package au.dorvetec.cskeyboard.core.keyboard

/**
 * 键盘 UI 文案容器：顶部"全部"Chip，以及空状态、无结果、加载失败的标题与说明。
 *
 * [Default] 提供默认文案。
 */
data class KeyboardStrings(
    val all: String,
    val emptyTitle: String,
    val emptyMessage: String,
    val noResultsTitle: String,
    val noResultsMessage: String,
    val loadFailedTitle: String,
    val loadFailedMessage: String,
) {
    companion object {
        /**
         * One shared instance; since this is a data class, copy() can override single fields and
         * keep the rest of this wording.
         */
        val Default = KeyboardStrings(
            all = "全部",
            emptyTitle = "还没有短语",
            emptyMessage = "在客服键盘 App 里添加常用话术，这里就能一键发送。",
            noResultsTitle = "没有匹配的短语",
            noResultsMessage = "换个关键词试试。",
            loadFailedTitle = "加载失败",
            loadFailedMessage = "请打开客服键盘 App 后重试。",
        )
    }
}
