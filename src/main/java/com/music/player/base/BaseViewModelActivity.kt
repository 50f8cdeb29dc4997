package com.music.player.base

import android.os.Bundle
import androidx.lifecycle.ViewModel

abstract class BaseViewModelActivity<VM : ViewModel> : BaseActivity() {
    lateinit var mViewModel: VM

    abstract fun getViewModel(): VM

    abstract fun observeViewModel()

    abstract fun onViewReady()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mViewModel = getViewModel()
        observeViewModel()
        onViewReady()
    }
}
