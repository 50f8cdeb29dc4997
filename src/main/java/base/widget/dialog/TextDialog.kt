package base.widget.dialog

import android.animation.AnimatorSet
import android.content.Context
import android.view.View
import android.widget.TextView
import app.ui.dialog.BaseDialog
import com.talvitra.singing.changyin.R

/** Title, text and one or two buttons (layout mine_dialog); the base of the small prompt dialogs. */
open class TextDialog(
    context: Context,
    private val title: String,
    private val content: String,
    private val ok: String,
    private val no: String?,
) : BaseDialog(context) {
    var onOk: () -> Unit = { dismiss() }
    var onNo: () -> Unit = { dismiss() }

    override val layoutId: Int get() = R.layout.mine_dialog
    override val dimAmount: Float get() = 0.5f
    override val enterAnimator: AnimatorSet? get() = null
    override val exitAnimator: AnimatorSet? get() = null

    override fun initView() {
        findViewById<TextView>(R.id.tv_title).text = title
        findViewById<TextView>(R.id.mine_content).text = content
        findViewById<TextView>(R.id.mine_ok).text = ok
        findViewById<TextView>(R.id.mine_ok).setOnClickListener { onOk() }
        findViewById<TextView>(R.id.tv_cancel).text = no
        findViewById<TextView>(R.id.tv_cancel).visibility = if (no == null) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener { onNo() }
    }
}
