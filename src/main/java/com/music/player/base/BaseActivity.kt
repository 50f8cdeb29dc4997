package com.music.player.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {
    abstract fun getLayoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        initView(savedInstanceState)
        initView()
        initEvents(savedInstanceState)
        initData()
        refreshWallpapers()
    }

    open fun initView(savedInstanceState: Bundle?) {}

    open fun initView() {}

    open fun initEvents(savedInstanceState: Bundle?) {}

    open fun initData() {}

    open fun refreshWallpapers() {}
}
