/*
 * Version update data. toString() prints all four fields with the two non-null strings quoted and
 * content unquoted, so a null content prints as null.
 */
package com.syrivik.teacher.model.card.version

/**
 * 版本更新信息（lastestVersion 与接口字段名一致）
 */
class UpdateVersionCard(
    var lastestVersion: String = "",
    var content: String? = null,
    var forceOrNot: Boolean = false,
    var downloadUrl: String = ""
) {
    override fun toString(): String =
        "UpdateVersionCard{lastestVersion='$lastestVersion', content=$content, " +
                "forceOrNot=$forceOrNot, downloadUrl='$downloadUrl'}"
}
