/*
 * Bottom sheet that lets a web page's user take a picture with the camera, pick one from the
 * gallery, or cancel, and passes the choice to the hosting WebActivity. onAttach stores the host
 * before onCreateView inflates the layout and wires the three click handlers, so every handler can
 * reach webActivity. The camera option first asks for the camera permission and opens
 * CaptureActivity only if it is granted. The gallery and cancel options act on the host and close
 * the sheet at once.
 */
package app.choosepic

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import com.syrivik.teacher.R
import com.syrivik.teacher.ui.activity.other.CaptureActivity
import com.syrivik.teacher.ui.activity.web.WebActivity

import org.jetbrains.anko.support.v4.startActivity

import app.util.rx.clickOnce
import app.util.rx.openGallery

@SuppressLint("CheckResult")
class ChoosePicDialog : BottomSheetDialogFragment() {


    lateinit var cameraText: TextView
    lateinit var galleryText: TextView
    lateinit var dismissText: TextView

    /**
     * Set in onAttach. The cast there throws if the dialog is attached to any activity other than
     * WebActivity.
     */
    lateinit var webActivity: WebActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Back presses and taps outside cannot close the sheet, so it closes only through its own
        // options, and the cancel option is the one that notifies the page.
        isCancelable = false
        val view = inflater.inflate(R.layout.fragment_choose_pic, container, false)
        initView(view)
        setListener()
        return view
    }

    private fun initView(view: View){
        cameraText = view.findViewById(R.id.tv_camera)
        galleryText = view.findViewById(R.id.tv_gallery)
        dismissText = view.findViewById(R.id.tv_dismiss)
    }

    private fun setListener(){
        cameraText.clickOnce().subscribe {
            requestCameraPermission()
        }

        galleryText.clickOnce().subscribe {
            webActivity.openGallery(1)
            this.dismiss()
        }

        // Closing the sheet tells the web page that no picture was chosen
        dismissText.clickOnce().subscribe {
            webActivity.cancelChoosePic()
            this.dismiss()
        }
    }

    private fun requestCameraPermission() {
        RxPermissions(this)
            .requestEach(Manifest.permission.CAMERA)
            .subscribe { permission: Permission ->
                if (permission.granted) {
                    startActivity<CaptureActivity>()
                    this.dismiss()
                } else {
                    // When the permission is denied the sheet stays open, so the gallery or cancel
                    // option can still be chosen.
                    Toast.makeText(requireActivity(), R.string.dine_perm_camera, Toast.LENGTH_LONG)
                        .show()
                }
            }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        webActivity = context as WebActivity
    }
}
