/*
 * Binds the shared page bridge to the activity hosting a PersonalFragment.
 */
package app.web.jsbridge

import app.ui.fragment.main.PersonalFragment

class PersonalJsInterface(val fragment: PersonalFragment): JsInterface(fragment.activity)
