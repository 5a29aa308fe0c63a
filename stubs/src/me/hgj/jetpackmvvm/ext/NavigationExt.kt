// Stand-in for the JetpackMvvm library's navigation extensions (the library is not served here).
package me.hgj.jetpackmvvm.ext

import android.os.Bundle
import android.os.SystemClock
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

private var lastNavigateTime: Long? = null

/** The NavController of the navigation host this fragment is in. */
fun Fragment.nav(): NavController = NavHostFragment.findNavController(this)

/** Navigates to [resId], ignoring a second call that comes within [interval] ms (a double tap). */
fun NavController.navigateAction(resId: Int, bundle: Bundle? = null, interval: Long = 500) {
    val now = SystemClock.elapsedRealtime()
    val last = lastNavigateTime
    if (last == null || now - last >= interval) {
        lastNavigateTime = now
        navigate(resId, bundle)
    }
}
