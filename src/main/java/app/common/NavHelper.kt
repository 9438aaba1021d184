/*
 * Switches bottom-navigation tabs inside one container. add() registers a Tab for each menu id.
 * performClickMenu() hides the current tab's fragment and shows the chosen one, creating it
 * through the fragment factory on the first click and tagging it with its class name. The new
 * fragment is cached on its Tab, so later clicks only show or hide it. The listener is called on
 * every click, including a repeat click on the current tab, which then arrives as both the new and
 * the old tab.
 */
package app.common

import android.content.Context
import android.util.SparseArray
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * 底部导航切换：每个菜单 id 对应一个 Tab，首次选中时创建其 Fragment，之后只做显示/隐藏
 */
class NavHelper<T>(
    private val context: Context,
    private val containerId: Int,
    private val fragmentManager: FragmentManager,
    private val listener: OnTabChangedListener<T>
) {
    private val tabs = SparseArray<Tab<T>>()
    private var currentTab: Tab<T>? = null

    fun add(menuId: Int, tab: Tab<T>): NavHelper<T> {
        tabs.put(menuId, tab)
        return this
    }

    /**
     * Does nothing for a menu id that has no tab.
     */
    fun performClickMenu(menuId: Int) {
        val tab = tabs.get(menuId) ?: return
        val oldTab = currentTab
        if (oldTab !== tab) {
            val ft = fragmentManager.beginTransaction()
            oldTab?.fragment?.let { ft.hide(it) }
            val fragment = tab.fragment
            if (fragment == null) {
                val newFragment = fragmentManager.fragmentFactory.instantiate(context.classLoader, tab.clx.name)
                tab.fragment = newFragment
                ft.add(containerId, newFragment, tab.clx.name)
            } else {
                ft.show(fragment)
            }
            // A page can switch tabs while this screen is stopped under it
            ft.commitAllowingStateLoss()
            currentTab = tab
        }
        listener.onTabChanged(tab, oldTab)
    }

    class Tab<T>(val clx: Class<*>, val extra: T) {
        var fragment: Fragment? = null
    }

    interface OnTabChangedListener<T> {
        fun onTabChanged(newTab: Tab<T>?, oldTab: Tab<T>?)
    }
}
