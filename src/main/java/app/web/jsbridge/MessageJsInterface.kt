/*
 * Binds the shared page bridge to the activity hosting a MessageFragment.
 */
package app.web.jsbridge

import app.ui.fragment.main.MessageFragment

class MessageJsInterface(fragment: MessageFragment): JsInterface(fragment.activity)
