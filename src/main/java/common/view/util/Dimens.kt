/*
 * Rounds dp to the nearest pixel: 1.3 at density 2 gives 2.6 + 0.5, so 3.
 */
package common.view.util

import android.content.res.Resources

fun Float.dpToPx(): Int = (this * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
