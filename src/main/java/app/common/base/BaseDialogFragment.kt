/*
 * Base for dialogs that are also coroutine scopes on the main dispatcher. onCreate() starts a
 * fresh SupervisorJob and onDestroy() cancels it, which ends everything launched from the dialog.
 * Because the job is a SupervisorJob, one failing child does not cancel its siblings.
 * onCreateView() inflates the layout id returned by the abstract overload and returns the view
 * only after the three setup hooks have run.
 */
package app.common.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

/**
 * 弹窗基类：onCreateView() 给出布局，随后 initView、initData、setListener 依次执行
 */
abstract class BaseDialogFragment : DialogFragment(), CoroutineScope {
    private var job = SupervisorJob()

    /**
     * The getter is read on each access, so after onCreate() replaces the job it picks up the new
     * one.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        job = SupervisorJob()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(onCreateView(), container, false)
        initView(view)
        initData()
        setListener()
        return view
    }

    /**
     * 布局 id
     */
    abstract fun onCreateView(): Int

    abstract fun initView(view: View)

    open fun initData() {}

    open fun setListener() {}

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }
}
