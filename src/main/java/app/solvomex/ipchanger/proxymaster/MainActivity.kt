/*
 * Runs the app's main VPN screen. On every resume it binds to OpenVpnService through a
 * VpnConnection, and each service update goes to applyVpnState, which redraws the connect button,
 * status, flag, traffic and timer. A connect starts from the button or the location picker: it
 * sets pendingConnect, asks for VPN consent through requestVpnPermission and ends in
 * onActivityResult, which builds a profile for the chosen server and starts the service. When an
 * interstitial is loaded in InterstitialHolder, it is shown before the location list and before
 * the connected and disconnected dialogs. The activity also runs an immediate in-app update check,
 * a navigation drawer, a rating dialog and an exit dialog.
 */
package app.solvomex.ipchanger.proxymaster

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.VpnService
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.solvomex.ipchanger.proxymaster.ads.InterstitialHolder
import app.solvomex.ipchanger.proxymaster.ads.InterstitialLoader
import app.solvomex.ipchanger.proxymaster.core_solvomex.OpenVpnService
import app.solvomex.ipchanger.proxymaster.core_solvomex.ProfileManager
import app.solvomex.ipchanger.proxymaster.core_solvomex.VpnConnection

import com.codemybrainsout.ratingdialog.RatingDialog
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.gms.tasks.OnSuccessListener
import com.vpnrush.ipchanger.proxymaster.R

import java.util.Date
import java.util.Random

/**
 * Acts as its own navigation-item listener; its DialogInterface.OnClickListener implementation
 * does nothing.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, DialogInterface.OnClickListener {
    private var mainLayout: RelativeLayout? = null
    private var locationView: TextView? = null
    /**
     * Gates the per-update refresh of traffic and timer; it is true only while the connected look
     * has been drawn, by applyVpnState or by the restore step in onResume.
     */
    private var connectedUi = false
    /**
     * Recreated in each onResume and unbound in onPause; its stats supply the download and upload
     * byte counts.
     */
    private var vpnManager: VpnConnection? = null
    private var prefs: PrefsManager? = null
    private var locationDialog: Dialog? = null
    private var exitDialog: Dialog? = null
    private var connectButton: ImageView? = null
    private var statusIcon: ImageView? = null
    /**
     * Index into DataManager.countryNames, countryFlags and Server_IPS; the value idleCode makes
     * onActivityResult pick a random server instead.
     */
    private var selectedIndex = 0
    /**
     * Assigned only when the connection reports a service update, so handlers that read it with !!
     * need at least one report first.
     */
    private var vpnService: OpenVpnService? = null
    /**
     * Set just before a consent request; applyVpnState draws the connected screen and shows its ad
     * only while this is true, then clears it.
     */
    private var pendingConnect = false
    /**
     * True from onCreate until the first service update, so the restore step in onResume's
     * callback runs once per creation, not on every resume.
     */
    private var uiReady = false
    /**
     * Read with !! in the DISCONNECTED branch, so onCreate must set it before any service update
     * arrives.
     */
    private var connectOnStart: Boolean? = null
    private var uploadView: TextView? = null
    private var timeView: TextView? = null
    private var downloadView: TextView? = null
    private var statusText: TextView? = null
    private var flagImage: ImageView? = null
    private var connectLayout: RelativeLayout? = null
    private var locationList: RecyclerView? = null
    private var openCount = 0
    private var menuButton: ImageView? = null
    private var navigationView: NavigationView? = null
    private var drawerLayout: DrawerLayout? = null
    private var rateButton: ImageView? = null
    private var connectedDialog: Dialog? = null
    private var disconnectedDialog: Dialog? = null
    private var connectedFlag: ImageView? = null
    private var disconnectedFlag: ImageView? = null
    private var connectedCountryName: TextView? = null
    /**
     * Stored as selectedIndex, this value means no chosen location; onActivityResult then draws a
     * random server.
     */
    companion object { const val idleCode = 0 }

    private var appUpdateManager: AppUpdateManager? = null
    /**
     * Starts at the DISCONNECTED value, so a service whose first report is 6 skips the state
     * switch in applyVpnState and only gets the stats reset at its end.
     */
    private var lastState = 6    // tracks last VPN‑state

    /**
     * With no loaded interstitial, the elvis branch shows the list at once and returns; otherwise
     * the ad is shown and LocationAdCallback is attached as its full-screen callback.
     */
    private fun showLocationPicker(view: View) {
        InterstitialHolder.interstitialAd?.show(this) ?: run {
            locationDialog!!.show()
            return
        }
        InterstitialHolder.interstitialAd!!.setFullScreenContentCallback(LocationAdCallback(this))
    }

    /**
     * Persists the index under spiner_index so onResume can restore it while connected, updates
     * the header, then requests consent so the pick connects straight away.
     */
    fun onLocationSelected(index: Int) {
        prefs = PrefsManager(baseContext, "app_data", "edit")
        selectedIndex = index
        prefs!!.putInt("spiner_index", selectedIndex)
        locationView!!.text = DataManager.countryNames[selectedIndex]
        flagImage!!.setImageResource(DataManager.countryFlags[selectedIndex])
        pendingConnect = true
        requestVpnPermission()
        locationDialog!!.dismiss()
    }

    private fun toggleDrawer(view: View) {
        if (!drawerLayout!!.isDrawerOpen(Gravity.START)) {
            drawerLayout!!.openDrawer(Gravity.START)
            return
        }
        drawerLayout!!.closeDrawer(Gravity.START)
    }

    /**
     * Starts the immediate flow when an update is available and the immediate type is allowed, or
     * when a developer-triggered update is already in progress, so an interrupted flow resumes;
     * any other info returns. Request code 124 is what onActivityResult checks.
     */
    private fun handleUpdateInfo(appUpdateInfo: AppUpdateInfo) {
        if ((appUpdateInfo.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE || !appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) && appUpdateInfo.updateAvailability() != UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) return
        try {
            appUpdateManager!!.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, 124)
        } catch (e: IntentSender.SendIntentException) {
            e.printStackTrace()
        }
    }

    private fun onRateClick(view: View) {
        showRateDialog()
    }

    /**
     * Disconnects first, then shows either the ad with DisconnectAdCallback or, with no ad, a
     * freshly built disconnected dialog.
     */
    private fun onDisconnectConfirmed(di: DialogInterface, which: Int) {
        vpnManager!!.controller.disconnect()
        InterstitialHolder.interstitialAd?.show(this) ?: run {
            createDisconnectedDialog()
            disconnectedDialog!!.show()
            return
        }
        InterstitialHolder.interstitialAd!!.setFullScreenContentCallback(DisconnectAdCallback(this))
    }

    /**
     * Sends the task to the background instead of finishing, so the activity and its dialogs stay
     * alive.
     */
    private fun onExitConfirmed(view: View) {
        moveTaskToBack(true)
        exitDialog!!.dismiss()
    }

    private fun onConnectButtonClick(view: View) {
        // Any state other than 5 (CONNECTED) starts a new connect; only a connected service asks
        // for confirmation before disconnecting.
        if (vpnService!!.currentState() != 5) {
            pendingConnect = true
            requestVpnPermission()
            return
        }
        val builder = AlertDialog.Builder(this, R.style.disconnectdialog)
        builder.setCancelable(false)
        builder.setTitle("Do you want to disconnect?")
        builder.setPositiveButton("Yes") { di, which -> onDisconnectConfirmed(di, which) }
        builder.setNegativeButton("No", NegativeButtonListener.INSTANCE)
        builder.create().show()
    }

    private fun dismissDisconnectedDialog(view: View) {
        disconnectedDialog!!.dismiss()
    }

    private fun dismissLocationDialog(view: View) {
        locationDialog!!.dismiss()
    }

    private fun onRateButtonClick(view: View) {
        showRateDialog()
    }

    private fun dismissExitDialog(view: View) {
        exitDialog!!.dismiss()
    }

    private fun dismissConnectedDialog(view: View) {
        connectedDialog!!.dismiss()
    }

    @SuppressLint("ResourceAsColor")
    fun applyVpnState(service: OpenVpnService) {
        // Attaches this activity on every report, but redraws the controls only when the state
        // differs from lastState, so repeated reports of one state cost only the stats refresh
        // below.
        val state = service.currentState()
        service.attach(this)

        if (lastState != state) {
            when (state) {
                1, 4 -> {          // connecting
                    // Disables the button, name and flag, and dims the flag to alpha 100 of 255,
                    // so no new location or connect can start mid-handshake.
                    connectButton!!.isEnabled = false
                    statusText!!.text = "Connecting.."
                    statusText!!.setTextColor(
                        ContextCompat.getColor(this, R.color.colorPrimary)
                    )
                    connectButton!!.setImageResource(R.drawable.conn_btn)
                    statusIcon!!.setImageResource(R.drawable.connecting_icon)
                    locationView!!.isEnabled = false
                    flagImage!!.isEnabled = false
                    flagImage!!.setImageAlpha(100)
                }

                5 -> {                 // CONNECTED
                    // Only a connection started through requestVpnPermission gets this drawing;
                    // resetting connectedSince here restarts the timer at 00:00.
                    if (pendingConnect) {
                        statusText!!.text = "Connected"
                        statusText!!.setTextColor(
                            ContextCompat.getColor(this, R.color.green_text_color)
                        )
                        timeView!!.visibility = View.VISIBLE
                        connectButton!!.isEnabled = true
                        pendingConnect = false

                        locationView!!.isEnabled = true
                        flagImage!!.isEnabled = true
                        flagImage!!.setImageAlpha(255)
                        connectButton!!.imageAlpha = 255

                        connectButton!!.setImageResource(R.drawable.conn_btn)
                        statusIcon!!.setImageResource(R.drawable.con_status_icon)

                        service.connectedSince = Date()
                        connectedUi = true

                        // With an ad loaded, the connected dialog waits for the ad's dismissal;
                        // the holder is then cleared and a new ad is loaded through the
                        // InterstitialLoader singleton, which is created if absent.
                        InterstitialHolder.interstitialAd?.let {
                            it.show(this)
                            it.setFullScreenContentCallback(object : FullScreenContentCallback() {
                                override fun onAdDismissedFullScreenContent() {
                                    createConnectedDialog()
                                    connectedDialog!!.show()
                                    InterstitialHolder.interstitialAd = null
                                    if (InterstitialLoader.getInstance() == null)
                                        InterstitialLoader.setInstance(InterstitialLoader())
                                    InterstitialLoader.getInstance()?.load(this@MainActivity)
                                }
                            })
                        } ?: run {
                            createConnectedDialog()
                            connectedDialog!!.show()
                        }
                    }
                }

                6 -> {                 // DISCONNECTED
                    connectButton!!.setImageResource(R.drawable.disconn_btn)
                    statusIcon!!.setImageResource(R.drawable.disconnect_icon_vpn)
                    statusText!!.setTextColor(
                        ContextCompat.getColor(this, R.color.red)
                    )
                    statusText!!.text = "Connect"
                    timeView!!.visibility = View.INVISIBLE
                    connectButton!!.isEnabled = true

                    // connectOnStart is false after onCreate, so the button gets back full alpha.
                    if (!connectOnStart!!)
                        connectButton!!.imageAlpha = 255

                    locationView!!.isEnabled = true
                    flagImage!!.isEnabled = true
                    flagImage!!.setImageAlpha(255)
                    connectedUi = false
                }
            }
            // Updated only on a change, so lastState always equals state by the time the checks
            // below run.
            lastState = state
        }

        // --- update live stats ---------------------------------------------------
        if (state == 5) {                      // CONNECTED
            if (connectedUi) {
                // Traffic comes from vpnManager.stats, not from the service argument; formatBytes
                // receives the raw rx and tx byte counts.
                downloadView!!.text = OpenVpnService.formatBytes(vpnManager!!.stats.rxBytes, true)
                uploadView!!.text   = OpenVpnService.formatBytes(vpnManager!!.stats.txBytes, true)

                // Whole elapsed seconds become d:hh:mm:ss, with day and hour parts only when
                // reached. For 90061 s, 1: is appended; 90061 % 86400 = 3661 gives 01:; 3661 %
                // 3600 = 61 gives 01:01; the result is 1:01:01:01. 86430 s gives 1:00:00:30, and
                // 125 s gives just 02:05.
                val seconds = (Date().time - service.connectedSince.time) / 1000
                val sb = StringBuilder()
                var rem = seconds
                if (rem >= 86_400) sb.append(String.format("%1\$d:", rem / 86_400))
                if (rem >= 3_600) {
                    val dayRem = rem % 86_400
                    sb.append(String.format("%1\$02d:", dayRem / 3_600))
                    rem = dayRem % 3_600
                }
                sb.append(String.format("%1\$02d:%2\$02d", rem / 60, rem % 60))
                timeView!!.text = sb.toString()
            }
        } else if (lastState == 6) {           // DISCONNECTED
            // Because lastState was brought up to state above, this branch runs exactly when the
            // current state is 6; the connecting states 1 and 4 keep whatever figures were last
            // shown.
            connectedUi = false
            timeView!!.text    = "00:00"
            downloadView!!.text = "0 Mbps"
            uploadView!!.text   = "0 Mbps"
        }
    }


    /**
     * Share, rate, about, privacy and contact each close the drawer after acting; any other item
     * returns true and leaves the drawer open.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.nav_share) {
            // Plain-text share whose store link is built from this package name at run time.
            val icon = Intent()
            icon.action = "android.intent.action.SEND"
            icon.putExtra("android.intent.extra.TEXT", "Download ${this.resources.getString(
                R.string.app_name
            )} : " + "https://play.google.com/store/apps/details?id=${this.packageName}")
            icon.type = "text/plain"
            startActivity(icon)
        } else {
            if (id == R.id.nav_rate) {
                showRateDialog()
            } else {
                if (id == R.id.nav_about) {
                    val intent = Intent(this, AboutusActivityrushvpn::class.java)
                    startActivity(intent)
                } else if (id == R.id.nav_privacy) {
                    val intent2 = Intent(this, PrivacyPolicyrushvpn::class.java)
                    startActivity(intent2)
                } else if (id == R.id.nav_contact_us) {
                    // Restricting the send intent to one package means only that app can answer
                    // the chooser.
                    val intent3 = Intent("android.intent.action.SEND")
                    intent3.putExtra("android.intent.extra.EMAIL", arrayOf("contact@mail.example"))
                    intent3.putExtra("android.intent.extra.SUBJECT", getString(R.string.app_name))
                    intent3.putExtra("android.intent.extra.TEXT", "")
                    intent3.putExtra("android.intent.extra.CC", "")
                    intent3.type = "text/html"
                    intent3.setPackage("com.google.android.gm")
                    startActivity(Intent.createChooser(intent3, "Send mail"))
                } else {
                    return true
                }
            }
        }
        drawerLayout!!.closeDrawer(Gravity.START)
        return true
    }

    /**
     * -1 is Activity.RESULT_OK. It arrives either from the VpnService consent screen (request 0)
     * or from requestVpnPermission calling this directly when consent was already given.
     * The update flow's OK (request 124) starts no VPN.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Hands each received result code on as this activity's own result.
        setResult(resultCode)
        Log.d("OpenConnect", "onActivityResult(" + requestCode + "," + resultCode + "," + data)
        if (resultCode == RESULT_OK && requestCode != 124) {
            // Index 0 (idleCode) draws a random server: with three entries, nextInt(3) yields 0, 1
            // or 2. Any other index uses its own Server_IPS entry.
            var i3 = selectedIndex
            if (i3 == idleCode) {
                Log.d("SpinerIndex_1", "" + selectedIndex)
                i3 = Random().nextInt(DataManager.Server_IPS.size)
            }
            Log.d("SpinerIndex_2", "" + DataManager.Server_IPS[i3])
            // The profile list is emptied first, so only the profile created for this server is
            // held; its UUID is the extra the service receives under EXTRA_UUID.
            ProfileManager.profiles.clear()
            val s = ProfileManager.create(DataManager.Server_IPS[i3]).uuid.toString()
            val intent1 = Intent(baseContext, OpenVpnService::class.java)
            intent1.putExtra(OpenVpnService.EXTRA_UUID, s)
            startService(intent1)
        }

        // update result check
        if (requestCode == 124) {
            // Request 124 is the immediate update flow. OK and RESULT_CANCELED only show a toast;
            // any other code reports the failure and re-queries update info, so handleUpdateInfo
            // can restart the flow.
            val ctx = applicationContext
            val sb: StringBuilder
            val s: String
            if (resultCode != RESULT_OK) {
                if (resultCode != RESULT_CANCELED) {
                    // Duration 1 is Toast.LENGTH_LONG.
                    Toast.makeText(ctx, StringBuilder().append("Update Failed! Result Code: ").append(resultCode).toString(), 1).show()
                    appUpdateManager!!.appUpdateInfo.addOnSuccessListener(OnSuccessListener<AppUpdateInfo> { appUpdateInfo -> handleUpdateInfo(appUpdateInfo)})
                    return
                }
                sb = StringBuilder()
                s = "Update canceled by user! Result Code: "
            } else {
                sb = StringBuilder()
                s = "Update success! Result Code: "
            }
            Toast.makeText(ctx, sb.append(s).append(resultCode).toString(), 1).show()
        }
    }

    @SuppressLint("WrongConstant", "MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activityhome_solvomex)
        // The update check is asynchronous; handleUpdateInfo runs when the info task succeeds.
        val updateManager = AppUpdateManagerFactory.create(applicationContext)
        appUpdateManager = updateManager
        updateManager.appUpdateInfo.addOnSuccessListener(OnSuccessListener { appUpdateInfo -> handleUpdateInfo(appUpdateInfo) })
        MobileAds.initialize(this, AdsInitListener(this))
        // Marks that the next service update must restore the saved location and status.
        uiReady = true
        menuButton = findViewById(R.id.share_us_tv)
        // Built once here and reused by onBackPressed; it is not cancelable, so only its three
        // buttons close it or act.
        exitDialog = Dialog(this)
        exitDialog!!.setContentView(R.layout.exit_dialog)
        val cancel = exitDialog!!.findViewById<TextView>(R.id.cancel_rate)
        val confirm = exitDialog!!.findViewById<TextView>(R.id.rate)
        val rate = exitDialog!!.findViewById<TextView>(R.id.rating)
        val exitAd = exitDialog!!.findViewById<FrameLayout>(R.id.exit_ad)
        confirm.setOnClickListener { onExitConfirmed(it) }
        rate.setOnClickListener { onRateClick(it) }
        cancel.setOnClickListener { dismissExitDialog(it) }
        exitDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        exitDialog!!.setCancelable(false)
        drawerLayout = findViewById(R.id.activity_main)
        // The toggle is registered as a drawer listener and synced to the drawer's current open or
        // closed state.
        val drawerToggle = ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerLayout!!.addDrawerListener(drawerToggle)
        drawerToggle.syncState()
        rateButton = findViewById(R.id.rate_us_tv)
        rateButton!!.setOnClickListener { onRateButtonClick(it) }
        connectButton = findViewById(R.id.img_stts)
        statusIcon = findViewById(R.id.icon_status)
        statusText = findViewById(R.id.conn_status)
        downloadView = findViewById(R.id.textView7)
        timeView = findViewById(R.id.time_info_tv)
        uploadView = findViewById(R.id.textView22)
        locationView = findViewById(R.id.location_view)
        flagImage = findViewById(R.id.img_flg)
        connectLayout = findViewById<RelativeLayout>(R.id.imageView7)
        mainLayout = findViewById<RelativeLayout>(R.id.main_layout)
        val bar = findViewById<ProgressBar>(R.id.progress_bar)
        navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView!!.setItemIconTintList(null)
        navigationView!!.setNavigationItemSelectedListener(this)
        mainLayout!!.visibility = View.VISIBLE
        // The location list lives in a full-screen dialog built once and shown by
        // showLocationPicker and showLocationList.
        locationDialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar)
        locationDialog!!.setContentView(R.layout.location_screen_solvomex)
        locationList = locationDialog!!.findViewById<RecyclerView>(R.id.rv)
        locationList!!.setLayoutManager(LinearLayoutManager(this, RecyclerView.VERTICAL, false))
        locationList!!.setAdapter(LocationAdapter(DataManager.countryNames, DataManager.countryFlags, LocationClickListener(this)))
        val imageView = locationDialog!!.findViewById<ImageView>(R.id.ic_back_tv)
        imageView.setOnClickListener { dismissLocationDialog(it) }
        // Must be set before any service update reaches the DISCONNECTED branch of applyVpnState.
        connectOnStart = false
        menuButton?.setOnClickListener { toggleDrawer(it) }
        connectLayout?.setOnClickListener { showLocationPicker(it) }
        connectButton?.setOnClickListener { onConnectButtonClick(it) }
        // open_count is read, incremented and written back through a new edit-mode PrefsManager,
        // so it grows by one on each creation of this activity.
        prefs = PrefsManager(baseContext, "app_data", "read")
        openCount = prefs!!.getInt("open_count")
        prefs!!.getInt("rate_index")
        openCount++
        prefs = PrefsManager(baseContext, "app_data", "edit")
        prefs!!.putInt("open_count", openCount)
    }

    /**
     * Builds a new dialog on each call, so it shows the flag and name at the current
     * selectedIndex.
     */
    private fun createConnectedDialog() {
        connectedDialog = Dialog(this, android.R.style.Theme_Light_NoTitleBar)
        connectedDialog!!.setContentView(R.layout.vpn_connected_activity_solvomex)
        connectedFlag = connectedDialog!!.findViewById(R.id.image_connected)
        connectedCountryName = connectedDialog!!.findViewById(R.id.connection_county_name)
        connectedFlag!!.setImageResource(DataManager.countryFlags[selectedIndex])
        connectedCountryName!!.text = DataManager.countryNames[selectedIndex]

        val btnBack = connectedDialog!!.findViewById<ImageView>(R.id.toolbar_back_button)
        btnBack.setOnClickListener { dismissConnectedDialog(it) }
    }

    private fun createDisconnectedDialog() {
        // Rebuilt on each call, so the flag matches whatever selectedIndex holds at disconnect
        // time.
        disconnectedDialog = Dialog(this, android.R.style.Theme_Light_NoTitleBar)
        disconnectedDialog!!.setContentView(R.layout.vpn_disconnected_activity_solvomex)
        val imageConn = disconnectedDialog!!.findViewById<ImageView>(R.id.country_image_connected)
        disconnectedFlag = imageConn
        imageConn.setImageResource(DataManager.countryFlags[selectedIndex])

        val btnBack = disconnectedDialog!!.findViewById<ImageView>(R.id.toolbar_back_button)
        btnBack.setOnClickListener { dismissDisconnectedDialog(it) }

    }

    private fun showRateDialog() {
        // The threshold of 4.0 is passed to the rating library, and rating changes go to
        // RateDialogListener.
        val builder = RatingDialog.Builder(this)
        builder.positiveButtonTextColor(R.color.colorPrimary)
        builder.negativeButtonTextColor(R.color.colorPrimary)
        builder.threshold(4.0f)
        builder.ratingBarColor(R.color.colorPrimary)
        builder.onRatingChanged(RateDialogListener(this))
        val dialog = builder.build()
        dialog.show()
    }

    private fun requestVpnPermission() {
        // VpnService.prepare returns an Intent while user consent is still needed and null once it
        // is granted. If prepare throws, the method returns without a connect.
        val prepare = try {
            VpnService.prepare(this)
        } catch (e: Exception) {
            return
        }
        if (prepare != null) {
            try {
                startActivityForResult(prepare, 0)
            } catch (e: Exception) {
            }
        } else {
            // Consent was already given, so the result path is entered directly with request 0 and
            // RESULT_OK, giving the same service start as the consent screen.
            onActivityResult(0, RESULT_OK, null)
        }
    }

    fun showLocationList() {
        // Shows the list directly, without the ad step of showLocationPicker.
        locationDialog!!.show()
    }

    fun showDisconnectedDialog() {
        // Rebuilds the dialog before showing it, so its flag matches selectedIndex.
        createDisconnectedDialog()
        disconnectedDialog!!.show()
    }

    override fun onBackPressed() {
        // An open drawer consumes the first back press; otherwise RESULT_CANCELED is set and the
        // exit dialog appears instead of the activity finishing.
        if (drawerLayout!!.isDrawerOpen(Gravity.START)) {
            drawerLayout!!.closeDrawer(Gravity.START)
            return
        }
        setResult(RESULT_CANCELED)
        exitDialog!!.show()
    }

    override fun onClick(dialog: DialogInterface, i: Int) {}


    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        // Undoes the binding made in onResume; the !! relies on onResume having run first, which
        // the activity lifecycle ensures.
        vpnManager!!.unbind()
        vpnManager!!.stopUpdates()
        super.onPause()
    }

    override fun onResume() {

        super.onResume()
        // A new connection object is made on each resume with false as its second argument;
        // onServiceUpdate is its callback for each service report.
        vpnManager = object : VpnConnection(this, false) {

            @SuppressLint("ResourceAsColor")
            override fun onServiceUpdate(service: OpenVpnService) {
                vpnService = service
                applyVpnState(service)            // ← central UI update
                // Runs once after onCreate. A connected service gets its saved index restored and
                // the connected look forced, because applyVpnState skips its CONNECTED drawing
                // while pendingConnect is false; otherwise the stored index is reset to idleCode.
                if (uiReady) {
                    if (vpnService!!.currentState() == 5) {
                        prefs = PrefsManager(baseContext, "app_data", "read")
                        selectedIndex = prefs!!.getInt("spiner_index")
                        statusText!!.text = "Connected"
                        statusText!!.setTextColor(ContextCompat.getColor(this@MainActivity, R.color.green_text_color))
                        timeView!!.visibility = View.VISIBLE
                        connectButton!!.setImageResource(R.drawable.conn_btn)
                        statusIcon!!.setImageResource(R.drawable.con_status_icon)
                        connectedUi = true
                    } else {
                        prefs = PrefsManager(baseContext, "app_data", "edit")
                        selectedIndex = MainActivity.idleCode
                        prefs!!.putInt("spiner_index", selectedIndex)
                        connectedUi = false
                    }
                    if (DataManager.countryNames != null) {
                        locationView!!.text = DataManager.countryNames[selectedIndex]
                        flagImage!!.setImageResource(DataManager.countryFlags[selectedIndex])
                    }
                    uiReady = false
                }
            }
        }
    }


    override fun onStart() {
        super.onStart()
    }
}
