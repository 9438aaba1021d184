/*
 * Binds the shared page bridge to the activity hosting a HomeFragment.
 */
package app.web.jsbridge

import app.ui.fragment.main.HomeFragment

class HomeJsBridge(fragment: HomeFragment): JsInterface(fragment.activity)
