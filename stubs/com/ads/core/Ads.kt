// Stand-in for the ad service: shows no ad.
package com.ads.core

import android.app.Activity
import android.view.ViewGroup

fun Activity.loadGroup(container: ViewGroup) {}
