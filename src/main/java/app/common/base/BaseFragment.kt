/*
 * Base for fragments that inflate getContentLayoutId() and pass the root to initWidget() inside
 * onCreateView(). setListener() is called later, from onViewCreated(), after onCreateView() has
 * returned the root. The fragment is also a coroutine scope on the main dispatcher. Its job is
 * replaced in onCreate() and cancelled in onDestroy(), and the getter rebuilds the context on
 * every read, so launches after a re-creation attach to the new job.
 */
package app.common.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

/**
 * Fragment 基类；界面本身即协程作用域，每次创建时重新开始，销毁时取消
 */
abstract class BaseFragment : Fragment(), CoroutineScope {
    private var job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment instance may be added again after it was destroyed, so each creation gets a
        // fresh job.
        job = SupervisorJob()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(getContentLayoutId(), container, false)
        initWidget(root)
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setListener()
    }

    protected abstract fun getContentLayoutId(): Int

    protected open fun initWidget(root: View) {}

    protected open fun setListener() {}

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }
}
