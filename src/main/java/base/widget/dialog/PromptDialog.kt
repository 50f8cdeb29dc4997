package base.widget.dialog

import android.app.Activity

/** type 0: withdraw consent; type 1: consent at start. Not cancelable: only the buttons answer. */
class PromptDialog(activity: Activity, type: Int) : TextDialog(
    activity,
    if (type == 0) "撤回同意" else "用户协议与隐私政策",
    if (type == 0) "撤回同意后将无法继续使用本应用，应用将关闭。确定撤回吗？"
    else "欢迎使用！使用前请阅读并同意《用户协议》《第三方SDK列表》和《收集个人信息明示清单》，可在\"我的\"页面查看与撤回。",
    if (type == 0) "确定" else "同意",
    if (type == 0) "取消" else "不同意",
) {
    init {
        setCancelable(false)
    }

    fun setListener(listener: OnPromptListener) {
        onOk = { listener.onConfirm() }
        onNo = { listener.onCancel() }
    }

    interface OnPromptListener {
        fun onConfirm()
        fun onCancel()
    }
}
