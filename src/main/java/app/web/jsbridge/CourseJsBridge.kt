/*
 * Binds the shared page bridge to the activity hosting a CourseFragment.
 */
package app.web.jsbridge

import app.ui.fragment.main.CourseFragment

class CourseJsBridge(fragment: CourseFragment): JsInterface(fragment.activity)
