// Stand-in for the app runtime's window API: the pixel ratio is the app context's display density.
package io.dcloud.uniapp.extapi

import io.dcloud.uts.UTSAndroid

class GetWindowInfoResult(val pixelRatio: Number)

fun getWindowInfo() = GetWindowInfoResult(UTSAndroid.getAppContext()!!.resources.displayMetrics.density)
