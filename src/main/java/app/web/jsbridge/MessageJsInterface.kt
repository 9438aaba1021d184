package app.web.jsbridge

import app.ui.fragment.main.MessageFragment

class ProfileFragmentWebInterface(fragment: MessageFragment): JsInterface(fragment.activity)
