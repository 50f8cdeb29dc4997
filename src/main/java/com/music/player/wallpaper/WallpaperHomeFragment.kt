/*
 * A wallpaper home screen fragment. On setup it stores the "is_wall" preference as true, makes the
 * status bar transparent over the top bar with light styling, and wires six image tiles to open
 * WallpaperListActivity. Each tile passes its own fixed category label under the "wallpaper_type"
 * extra. onResume reads the "is_wall" flag, clears it, and only then calls checkActivityAndGroup
 * with the fy_home container. That preference is the only state the two methods share.
 */
package com.music.player.wallpaper

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.talvitra.singing.changyin.R
import com.app.ui.base.BaseFragment
import common.util.tools.StatusBarUtils
import common.util.tools.SpUtils
import common.util.tools.ViewClickHelper
import musicapp.ext.util.checkActivityAndGroup
import musicapp.ext.util.runIfContextValid
import lib.ext.ext.internals.ActivityLauncher

class WallpaperHomeFragment : BaseFragment() {
    // layout resource id of this fragment
    override fun getLayoutId(): Int = R.layout.fragment_wallpaper_home

    override fun initView() {
        // Sets the flag that onResume checks and clears, so the check there runs only after this
        // method has set it again.
        SpUtils.put("is_wall", true)

        // requireView throws if the fragment has no view yet, so this setup must run after the
        // view is created.
        StatusBarUtils.transparentStatusBar(requireActivity(), requireView().findViewById<RelativeLayout>(R.id.rl_wallpaper_top))
        StatusBarUtils.setLightStatusBar(requireActivity(), true)

        // All six tiles follow this pattern. To add a category, add an ImageView id to the layout
        // and copy a block with its own label.
        ViewClickHelper.setOnClick(requireView().findViewById<ImageView>(R.id.iv_ryxc), object : ViewClickHelper.OnClickCallback {
            override fun onClick() {
                requireActivity().runIfContextValid {
                    // The label is sent unchanged as the "wallpaper_type" extra. The list screen
                    // gets no other input from this tile.
                    ActivityLauncher.startActivity(requireActivity(), WallpaperListActivity::class.java, arrayOf("wallpaper_type" to "日月星辰"))
                }
            }
        })
        ViewClickHelper.setOnClick(requireView().findViewById<ImageView>(R.id.iv_hhsj), object : ViewClickHelper.OnClickCallback {
            override fun onClick() {
                requireActivity().runIfContextValid {
                    ActivityLauncher.startActivity(requireActivity(), WallpaperListActivity::class.java, arrayOf("wallpaper_type" to "花花世界"))
                }
            }
        })
        ViewClickHelper.setOnClick(requireView().findViewById<ImageView>(R.id.iv_jhcx), object : ViewClickHelper.OnClickCallback {
            override fun onClick() {
                requireActivity().runIfContextValid {
                    ActivityLauncher.startActivity(requireActivity(), WallpaperListActivity::class.java, arrayOf("wallpaper_type" to "几何抽象"))
                }
            }
        })
        ViewClickHelper.setOnClick(requireView().findViewById<ImageView>(R.id.iv_bjjw), object : ViewClickHelper.OnClickCallback {
            override fun onClick() {
                requireActivity().runIfContextValid {
                    ActivityLauncher.startActivity(requireActivity(), WallpaperListActivity::class.java, arrayOf("wallpaper_type" to "摆件静物"))
                }
            }
        })
        ViewClickHelper.setOnClick(requireView().findViewById<ImageView>(R.id.iv_nsns), object : ViewClickHelper.OnClickCallback {
            override fun onClick() {
                requireActivity().runIfContextValid {
                    ActivityLauncher.startActivity(requireActivity(), WallpaperListActivity::class.java, arrayOf("wallpaper_type" to "男神女神"))
                }
            }
        })
        ViewClickHelper.setOnClick(requireView().findViewById<ImageView>(R.id.iv_ktdm), object : ViewClickHelper.OnClickCallback {
            override fun onClick() {
                requireActivity().runIfContextValid {
                    ActivityLauncher.startActivity(requireActivity(), WallpaperListActivity::class.java, arrayOf("wallpaper_type" to "卡通动漫"))
                }
            }
        })
    }

    /**
     * Left empty, so a reload request does nothing on this screen.
     */
    override fun reloadData() {
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before the check runs, so later returns to this screen skip it until
        // initView sets the flag again.
        if (SpUtils.getBoolean("is_wall")) {
            SpUtils.put("is_wall", false)
            // The container is looked up in this fragment's own view and passed, together with the
            // hosting activity, to the extension function.
            requireActivity().checkActivityAndGroup(requireView().findViewById<FrameLayout>(R.id.fy_home))
        }
    }
}
