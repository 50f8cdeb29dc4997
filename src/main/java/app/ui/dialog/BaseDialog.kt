package app.ui.dialog

import android.animation.AnimatorSet
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window

abstract class BaseDialog(context: Context) : Dialog(context) {
    abstract val layoutId: Int
    abstract val dimAmount: Float
    abstract val enterAnimator: AnimatorSet?
    abstract val exitAnimator: AnimatorSet?

    abstract fun initView()

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setDimAmount(dimAmount)
        initView()
    }

    override fun show() {
        super.show()
        enterAnimator?.start()
    }
}
