package app.solvomex.ipchanger.proxymaster

import android.app.Activity
import com.codemybrainsout.ratingdialog.RatingDialog

/** Records the chosen rating as rate_index in app_data, where MainActivity reads it at start. */
class RateDialogListener(private val activity: Activity) : RatingDialog.Builder.RatingDialogListener {
    override fun onRatingSelected(rating: Float, thresholdCleared: Boolean) {
        PrefsManager(activity.baseContext, "app_data", "edit").putInt("rate_index", rating.toInt())
    }
}
