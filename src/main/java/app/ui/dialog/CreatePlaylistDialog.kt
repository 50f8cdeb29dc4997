package app.ui.dialog

import android.animation.AnimatorSet
import android.app.Activity
import android.widget.EditText
import android.widget.TextView
import base.util.tools.ToastUtils
import com.talvitra.singing.changyin.R

/** Asks for a new playlist's name; an empty name is refused. */
class CreatePlaylistDialog(activity: Activity) : BaseDialog(activity) {
    private var listener: OnPlaylistNameListener? = null

    override val layoutId: Int get() = R.layout.mine_dialog_create
    override val dimAmount: Float get() = 0.5f
    override val enterAnimator: AnimatorSet? get() = null
    override val exitAnimator: AnimatorSet? get() = null

    fun setOnPlaylistNameListener(l: OnPlaylistNameListener) {
        listener = l
    }

    override fun initView() {
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.mine_ok).setOnClickListener {
            val name = findViewById<EditText>(R.id.mine_name).text.toString().trim()
            if (name.isEmpty()) {
                ToastUtils.show("请输入歌单名称")
            } else {
                listener?.onName(name)
                dismiss()
            }
        }
    }

    interface OnPlaylistNameListener {
        fun onName(name: String)
    }
}
