/*
 * Shows the privacy policy by putting the privacy_policy string resource into the single TextView
 * of text_screen, the layout the About screen also uses.
 */
package app.solvomex.ipchanger.proxymaster

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.vpnrush.ipchanger.proxymaster.R

/** The Privacy Policy screen. */
class PrivacyPolicyrushvpn : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.text_screen)
        findViewById<TextView>(R.id.screen_text).setText(R.string.privacy_policy)
    }
}
