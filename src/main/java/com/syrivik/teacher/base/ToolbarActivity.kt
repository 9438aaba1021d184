/*
 * Gives activities a dark-text status bar and a Toolbar set as the support action bar with an
 * empty title and a back arrow, all done in initWidget after the base class's own setup.
 */
package com.syrivik.teacher.base

import android.annotation.SuppressLint
import androidx.appcompat.widget.Toolbar
import com.gyf.immersionbar.ImmersionBar
import com.syrivik.teacher.R
import org.jetbrains.anko.find

@SuppressLint("Registered")
abstract class ToolbarActivity : Activity() {
    protected lateinit var mToolbar: Toolbar

    protected fun initTitleNeedBack() {
        // The safe call makes this do nothing when no action bar is set.
        supportActionBar?.also {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }
    }

    protected override fun initWidget() {
        super.initWidget()
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .init()
        // Every subclass layout must contain a Toolbar with id toolbar, or this lookup fails.
        initToolbar(find(R.id.toolbar))
    }

    /**
     * mToolbar is lateinit and only assigned here, so reading it before initToolbar runs throws.
     */
    fun initToolbar(toolbar: Toolbar) {
        mToolbar = toolbar
        setTitle("")
        setSupportActionBar(toolbar)
        initTitleNeedBack()
    }
}
