/*
 * Starts the launcher with real graphics rendering, taps agree on the consent prompt and waits up
 * to ten seconds for the home list to fill. It then draws the whole window into a bitmap, writes
 * it to target/main-screen.png and prints every visible, non-blank text in view order. findText
 * and printTexts walk the view tree depth first, visiting children in index order.
 */
package start

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import base.widget.dialog.PromptDialog
import com.music.player.MusicPlayActivity
import com.talvitra.singing.changyin.R
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import testutil.AppTest
import testutil.TestEnv
import java.io.File

/** Starts the app as a device would: `mvn test -Dtest=AppStart` (see README). Not part of the test suite. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTest() {
    @Test
    fun start() {
        TestEnv.startStub()
        TestEnv.prepareMedia()
        // Consent is not set beforehand, so the launcher shows the PromptDialog itself.
        val activity = Robolectric.buildActivity(MusicPlayActivity::class.java).setup().get()
        // The consent prompt: tap its agree button.
        TestEnv.waitFor { ShadowDialog.getShownDialogs().any { it is PromptDialog } }
        val consent = ShadowDialog.getShownDialogs().first { it is PromptDialog }
        // The button is found by its text anywhere under the dialog's decor view. If it is
        // missing, the !! fails the run.
        findText(consent.window!!.decorView, "同意")!!.performClick()
        TestEnv.waitFor(10000) { (activity.findViewById<RecyclerView>(R.id.rcv_new_music).adapter?.itemCount ?: 0) > 0 }
        val root = activity.window.decorView
        // ARGB_8888 at the window's laid-out size; native graphics mode makes draw produce real
        // pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Main screen written to target/main-screen.png; it shows:")
        printTexts(root)
    }

    /**
     * Returns the first TextView whose text matches exactly, searching depth first. Children are
     * examined lazily, so the search stops at the first match.
     */
    private fun findText(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findText(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    private fun printTexts(view: View) {
        // An invisible or gone view hides its whole subtree, so the walk stops there.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
