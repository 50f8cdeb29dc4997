package base.util.tools

import android.widget.Toast
import com.dkejf.ekjrkgg.AppContextHolder

object ToastUtils {
    @JvmStatic
    fun show(msg: String?) {
        Toast.makeText(AppContextHolder.getContext(), msg, Toast.LENGTH_SHORT).show()
    }
}
