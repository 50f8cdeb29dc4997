/*
 * Collects a feedback message, a contact phone number and a feedback category, checks them and
 * hands a FeedbackRequest to the view model. initView wires every view. onFeedbackTypeChanged
 * keeps feedbackType current, and onSubmitClick reads it when it builds the request. The reply
 * arrives as a string through feedbackResult, which is shown and then closes the screen. A contact
 * dialog is created on first use and reused, and it can copy a fixed string to the clipboard.
 */
package com.music.player.activity

import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.api.bean.FeedbackRequest
import com.talvitra.singing.changyin.R
import com.music.player.base.BaseViewModelActivity
import com.ui.viewmodel.FeedbackViewModel

import org.koin.androidx.viewmodel.ext.android.getViewModel

import base.util.tools.AppInfo
import common.util.tools.StatusBarUtils
import common.util.tools.SpUtils
import base.util.tools.ToastUtils
import common.lib.util.DeviceUtil
import android.text.TextUtils

class FeedbackActivity : BaseViewModelActivity<FeedbackViewModel>() {

    /**
     * Category code sent with the request: 1, 2, 3 or 99, set in onFeedbackTypeChanged. It stays 1
     * if the radio group never reports a change.
     */
    var feedbackType: Int = 1
    /**
     * Null until the first showContactDialog call, then kept and reused for every later call.
     */
    var dialog: Dialog? = null

    override fun getLayoutId(): Int = R.layout.activity_feedback

    override fun getViewModel(): FeedbackViewModel {
        // Koin resolves the view model, scoped to this activity.
        return getViewModel(clazz = FeedbackViewModel::class)
    }

    override fun initView(savedInstanceState: Bundle?) {
        StatusBarUtils.transparentStatusBar(this, findViewById<RelativeLayout>(R.id.rl_top))
        StatusBarUtils.setLightStatusBar(this, true)
        // Both keys are overwritten with true each time initView runs, whatever they held before.
        SpUtils.put("isFirst", true)
        SpUtils.put("isFirst4", true)
        findViewById<TextView>(R.id.tv_title).text = "意见反馈"
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this::onBackClick)
        findViewById<EditText>(R.id.et_idea).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            // The check uses the field's whole length, not the change counts. Once the field holds
            // 200 or more characters, every further edit shows the toast again, a deletion from
            // 205 down to 204 included.
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                if (findViewById<EditText>(R.id.et_idea).text.length >= 200) {
                    ToastUtils.show("已达到最大输入限制")
                }
            }

            override fun afterTextChanged(editable: Editable) {

            }

        })


        findViewById<EditText>(R.id.et_phone).addTextChangedListener(PhoneTextWatcher())
        findViewById<RadioGroup>(R.id.rg_feedback).setOnCheckedChangeListener { group, checkedId ->
            onFeedbackTypeChanged(group, checkedId)
        }
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this::onCloseClick)
        findViewById<TextView>(R.id.tv_commit).setOnClickListener(this::onSubmitClick)
        findViewById<TextView>(R.id.tv_lxkf).setOnClickListener(this::onContactClick)
    }

    private fun onSubmitClick(view: View) {
        // The length check runs first, so a 10-character entry is rejected with the phone message
        // before the content is looked at.
        if (findViewById<EditText>(R.id.et_phone).text.toString().length != 11) {
            ToastUtils.show("请输入正确的手机号码")
            return
        }
        // The trim predicate drops every character whose code is at or below a space, so content
        // made only of spaces or control characters counts as empty.
        if (TextUtils.isEmpty(findViewById<EditText>(R.id.et_idea).text.toString().trim { it <= ' ' })) {
            ToastUtils.show("反馈内容或者联系人不能为空")
            return
        }

        if (TextUtils.isEmpty(findViewById<EditText>(R.id.et_phone).text.toString().trim { it <= ' ' })) {
            ToastUtils.show("反馈内容或者联系人不能为空")
            return
        }

        if (findViewById<EditText>(R.id.et_phone).text.toString().length != 11) {
            ToastUtils.show("反馈内容或者联系人不能为空")
            return
        }
        val feedbackRequest = FeedbackRequest()
        feedbackRequest.appSource = "cytg"
        feedbackRequest.appVersion = AppInfo.getVersionName()
        feedbackRequest.deviceId = DeviceUtil.getDeviceId()
        // Content and contact are trimmed with the same predicate the checks used before they are
        // sent.
        feedbackRequest.content = findViewById<EditText>(R.id.et_idea).text.toString().trim { it <= ' ' }
        feedbackRequest.contactInformation = findViewById<EditText>(R.id.et_phone).text.toString().trim { it <= ' ' }
        feedbackRequest.feedbackType = feedbackType
        // Nothing here waits for the outcome, which arrives through feedbackResult in
        // observeViewModel. Each tap that passes the checks calls submitFeedback again.
        mViewModel.submitFeedback(feedbackRequest)
    }

    // The checked option gets the highlight color, the others the normal one
    private fun onFeedbackTypeChanged(group: RadioGroup, checkedId: Int) {
        // Any other checked id is ignored, leaving feedbackType and the colors as they were.
        when (checkedId) {
            R.id.rb_jy -> {
                feedbackType = 1
                findViewById<RadioButton>(R.id.rb_jy).setTextColor(resources.getColor(R.color.feedback_option_checked))
                findViewById<RadioButton>(R.id.rb_ts).setTextColor(resources.getColor(R.color.feedback_option_normal))
                findViewById<RadioButton>(R.id.rb_gz).setTextColor(resources.getColor(R.color.feedback_option_normal))
                findViewById<RadioButton>(R.id.rb_qt).setTextColor(resources.getColor(R.color.feedback_option_normal))
            }

            R.id.rb_ts -> {
                feedbackType = 2
                findViewById<RadioButton>(R.id.rb_jy).setTextColor(resources.getColor(R.color.feedback_option_normal))
                findViewById<RadioButton>(R.id.rb_ts).setTextColor(resources.getColor(R.color.feedback_option_checked))
                findViewById<RadioButton>(R.id.rb_gz).setTextColor(resources.getColor(R.color.feedback_option_normal))
                findViewById<RadioButton>(R.id.rb_qt).setTextColor(resources.getColor(R.color.feedback_option_normal))
            }

            R.id.rb_gz -> {
                feedbackType = 3
                findViewById<RadioButton>(R.id.rb_jy).setTextColor(resources.getColor(R.color.feedback_option_normal))
                findViewById<RadioButton>(R.id.rb_ts).setTextColor(resources.getColor(R.color.feedback_option_normal))
                findViewById<RadioButton>(R.id.rb_gz).setTextColor(resources.getColor(R.color.feedback_option_checked))
                findViewById<RadioButton>(R.id.rb_qt).setTextColor(resources.getColor(R.color.feedback_option_normal))
            }

            R.id.rb_qt -> {
                feedbackType = 99
                findViewById<RadioButton>(R.id.rb_jy).setTextColor(resources.getColor(R.color.feedback_option_normal))
                findViewById<RadioButton>(R.id.rb_ts).setTextColor(resources.getColor(R.color.feedback_option_normal))
                findViewById<RadioButton>(R.id.rb_gz).setTextColor(resources.getColor(R.color.feedback_option_normal))
                findViewById<RadioButton>(R.id.rb_qt).setTextColor(resources.getColor(R.color.feedback_option_checked))
            }
        }
    }

    private fun onCloseClick(view: View) {
        finish()
    }

    private fun onBackClick(view: View) {
        finish()
    }

    override fun onViewReady() {

    }

    override fun observeViewModel() {
        // observe(this) ties delivery to this activity's lifecycle, so results arrive only while
        // it is at least started.
        mViewModel.feedbackResult.observe(this) {
            onResultReceived(it)
        }
    }

    /**
     * Every emitted string is shown and then the activity finishes, whatever the message says.
     */
    private fun onResultReceived(result: String) {
        ToastUtils.show(result)
        finish()
    }

    private fun onContactClick(view: View) {
        showContactDialog()
    }


    fun showContactDialog() {
        // The dialog is created only once, so later calls reuse the same instance and its style.
        if (dialog == null) dialog = Dialog(this, R.style.ContactDialogStyle)
        // Setting the content view again replaces the dialog's views, so the two listeners below
        // are attached to the new views on every call.
        dialog!!.setContentView(R.layout.dialog_contact)
        dialog!!.findViewById<View>(R.id.iv_close)
            .setOnClickListener { view -> onDialogDismissClick(view) }
        dialog!!.findViewById<View>(R.id.tv_copy)
            .setOnClickListener { view -> onCopyQqClick(view) }
        // Tapping outside the dialog also closes it, in addition to the close icon.
        dialog!!.setCanceledOnTouchOutside(true)
        dialog!!.show()
    }

    private fun onCopyQqClick(view: View) {
        val clipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // The clip holds a fixed string under the label "Label", replacing whatever was on the
        // clipboard.
        clipboardManager.setPrimaryClip(ClipData.newPlainText("Label", "000000000"))
        Toast.makeText(application, "复制成功", Toast.LENGTH_SHORT).show()
    }


    private fun onDialogDismissClick(view: View) {
        // This listener exists only inside the dialog's content, so the dialog has already been
        // created when it runs.
        dialog!!.dismiss()
    }

}
