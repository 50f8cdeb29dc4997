package com.music.player.wallpaper

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.talvitra.singing.changyin.R
import com.music.player.base.BaseFragment
import common.util.tools.AppBarHelper
import common.util.tools.SpHelper
import common.util.tools.ViewClickHelper
import common.ext.tools.checkActivityAndGroup
import common.ext.tools.runIfContextValid
import kSub9d1ub9d1ub178.ub178kkub798ub798ub178ub798.ub178kkub798ub798ub178ub798.ub798ub178ub798kSub798k.ub178kkub798ub798ub178ub798

/**
 * Wallpaper category screen: enables full screen and wires one click handler per category tile.
 */
class WallpaperHomeFragment : BaseFragment() {
    // layout resource id of this fragment
    override fun getLayoutRes(): Int = 2131427400

    override fun initViews() {
        // Arms a one-shot flag. The next onResume clears it and runs checkActivityAndGroup on
        // fy_home, so that check happens once per view setup rather than on every resume.
        SpHelper.put("is_wall", true)

        AppBarHelper.setupTopBar(requireActivity(), requireView().findViewById<RelativeLayout>(R.id.rl_wallpaper_top))
        AppBarHelper.setFullScreen(requireActivity(), true)

        // Each tile opens WallpaperListActivity with only its own category label under the
        // "wallpaper_type" key. The six handlers differ only in view id and label, so adding a
        // category needs a new id and label pair.
        ViewClickHelper.setOnClick(requireView().findViewById<ImageView>(R.id.iv_ryxc), object : ViewClickHelper.OnClickCallback {
            override fun onClick() {
                requireActivity().runIfContextValid {
                    ub178kkub798ub798ub178ub798.맑노래래래맑래Sk(requireActivity(), WallpaperListActivity::class.java, arrayOf("wallpaper_type" to "日月星辰"))
                }
            }
        })
        ViewClickHelper.setOnClick(requireView().findViewById<ImageView>(R.id.iv_hhsj), object : ViewClickHelper.OnClickCallback {
            override fun onClick() {
                requireActivity().runIfContextValid {
                    ub178kkub798ub798ub178ub798.맑노래래래맑래Sk(requireActivity(), WallpaperListActivity::class.java, arrayOf("wallpaper_type" to "花花世界"))
                }
            }
        })
        ViewClickHelper.setOnClick(requireView().findViewById<ImageView>(R.id.iv_jhcx), object : ViewClickHelper.OnClickCallback {
            override fun onClick() {
                requireActivity().runIfContextValid {
                    ub178kkub798ub798ub178ub798.맑노래래래맑래Sk(requireActivity(), WallpaperListActivity::class.java, arrayOf("wallpaper_type" to "几何抽象"))
                }
            }
        })
        ViewClickHelper.setOnClick(requireView().findViewById<ImageView>(R.id.iv_bjjw), object : ViewClickHelper.OnClickCallback {
            override fun onClick() {
                requireActivity().runIfContextValid {
                    ub178kkub798ub798ub178ub798.맑노래래래맑래Sk(requireActivity(), WallpaperListActivity::class.java, arrayOf("wallpaper_type" to "摆件静物"))
                }
            }
        })
        ViewClickHelper.setOnClick(requireView().findViewById<ImageView>(R.id.iv_nsns), object : ViewClickHelper.OnClickCallback {
            override fun onClick() {
                requireActivity().runIfContextValid {
                    ub178kkub798ub798ub178ub798.맑노래래래맑래Sk(requireActivity(), WallpaperListActivity::class.java, arrayOf("wallpaper_type" to "男神女神"))
                }
            }
        })
        ViewClickHelper.setOnClick(requireView().findViewById<ImageView>(R.id.iv_ktdm), object : ViewClickHelper.OnClickCallback {
            override fun onClick() {
                requireActivity().runIfContextValid {
                    ub178kkub798ub798ub178ub798.맑노래래래맑래Sk(requireActivity(), WallpaperListActivity::class.java, arrayOf("wallpaper_type" to "卡通动漫"))
                }
            }
        })
    }

    override fun initData() {
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before the check runs, so later returns to this screen skip it until
        // initViews sets the flag again.
        if (SpHelper.get("is_wall")) {
            SpHelper.put("is_wall", false)
            requireActivity().checkActivityAndGroup(requireView().findViewById<FrameLayout>(R.id.fy_home))
        }
    }
}
