package app.web.jsbridge

import app.ui.fragment.main.PersonalFragment

class FragmentHolderWebInterface(val fragment: PersonalFragment): JsInterface(fragment.activity)
