package base.web.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.music.player.base.BaseActivity
import com.talvitra.singing.changyin.R
import common.util.tools.StatusBarUtils
import lib.ext.ext.internals.ActivityLauncher

/** Shows the app server's agreement page for a key, under its title. */
class AgreementActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.mine_activity_agreement

    override fun initView(savedInstanceState: Bundle?) {
        StatusBarUtils.transparentStatusBar(this, findViewById(R.id.rl_top))
        findViewById<TextView>(R.id.tv_title).text = intent.getStringExtra("title")
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<WebView>(R.id.mine_web)
            .loadUrl(getString(R.string.app_server_url) + "agreement?key=" + intent.getStringExtra("key"))
    }

    companion object {
        fun start(activity: Activity, key: String, title: String) =
            ActivityLauncher.startActivity(activity, AgreementActivity::class.java, arrayOf("key" to key, "title" to title))
    }
}
