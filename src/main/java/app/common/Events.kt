package app.common

import android.net.Uri

/**
 * 切换到 tabIndex（RadioButton id）对应的标签，url 非空时再打开该页面
 */
class TabLink(val tabIndex: Int, val url: String)

/**
 * 网页返回后需要刷新
 */
class EmptyMarker

/**
 * 拍照页面已关闭
 */
class Reserved

/**
 * 拍照得到的图片
 */
class UriWrapper(val uri: Uri?)
