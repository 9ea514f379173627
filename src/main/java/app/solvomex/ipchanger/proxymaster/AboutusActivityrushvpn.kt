/*
 * Shows the About screen by filling the shared text_screen layout's single TextView with the app
 * name and, on a second line, the versionName that PackageManager reports for this package.
 */
package app.solvomex.ipchanger.proxymaster

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.vpnrush.ipchanger.proxymaster.R

/** The About screen: the app's name and version. */
class AboutusActivityrushvpn : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.text_screen)
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.screen_text).text = "${getString(R.string.app_name)}\nVersion $version"
    }
}
