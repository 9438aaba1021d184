/*
 * Base for every screen: onCreate() runs the hooks in a fixed order, so later hooks can rely on
 * views found in earlier ones. The screen is a main-thread coroutine scope that onDestroy()
 * cancels. onActivityResult() calls UpdateApkHelper.openAPKFile() again whenever the install
 * request code comes back. A subclass that overrides onActivityResult() must call super to keep
 * that retry.
 */
package com.syrivik.teacher.base

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.data.remote.UpdateApkHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * 所有界面的基类：窗口设置、布局、控件、数据、监听依次初始化；界面本身即协程作用域，销毁时取消
 */
abstract class Activity : AppCompatActivity(), CoroutineScope by MainScope() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Window features must be requested before the content view is set.
        initWindows()
        setContentView(getContentLayoutId())
        initBefore()
        initWidget()
        initData()
        setListener()
    }

    protected open fun initWindows() {}

    protected abstract fun getContentLayoutId(): Int

    protected open fun initBefore() {}

    protected open fun initWidget() {}

    protected open fun initData() {}

    protected open fun setListener() {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 从“安装未知应用”设置页返回后重新尝试安装
        if (requestCode == installPermissionRequestCode) {
            UpdateApkHelper.openAPKFile()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }

    companion object {
        const val installPermissionRequestCode = 10086
    }
}
