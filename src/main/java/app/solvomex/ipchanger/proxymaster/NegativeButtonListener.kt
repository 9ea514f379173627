package app.solvomex.ipchanger.proxymaster

import android.content.DialogInterface

/** The disconnect confirmation's "No": closes the dialog and leaves the tunnel up. */
class NegativeButtonListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) = dialog.dismiss()

    companion object {
        val INSTANCE = NegativeButtonListener()
    }
}
