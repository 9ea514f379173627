/*
 * Forwards a tapped location index to MainActivity.onLocationSelected.
 */
package app.solvomex.ipchanger.proxymaster

class LocationClickListener(private val activity: MainActivity) {
    fun onClick(index: Int) = activity.onLocationSelected(index)
}
