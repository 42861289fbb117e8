package br.com.elsatra.megahertz.util

import android.content.Context
import android.net.ConnectivityManager

/** Whether the device has a network connection right now. */
fun isConnected(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    return connectivityManager.activeNetworkInfo?.isConnected == true
}
