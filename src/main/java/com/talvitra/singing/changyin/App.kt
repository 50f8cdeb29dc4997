/*
 * Sets up the application: AppContextHolder gets the context before Koin starts, and the Koin
 * module provides one shared MainRepository, which MainUpdateViewModel receives through get(),
 * plus a FeedbackViewModel factory.
 */
package com.talvitra.singing.changyin

import android.app.Application
import app.data.repository.MainRepository
import com.dkejf.ekjrkgg.AppContextHolder
import com.ui.viewmodel.FeedbackViewModel
import com.ui.viewmodel.MainUpdateViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.dsl.module

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AppContextHolder.init(this)
        startKoin {
            androidContext(this@App)
            modules(module {
                single { MainRepository() }
                viewModel { MainUpdateViewModel(get()) }
                viewModel { FeedbackViewModel() }
            })
        }
    }
}
