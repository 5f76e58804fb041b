/*
 * Runs the VPN tunnel as a started service, dispatching each start command on its action. connect
 * replaces any open tunnel, builds one that routes all traffic with the listed apps left out, and
 * hands its descriptor and the proxy extras to PacketEngine. closeTunnel stops the engine before
 * closing the descriptor, and runs on disconnect, on reconnect and on destruction.
 */
package com.galvelia.app

import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.galvelia.app.engine.PacketEngine
import java.net.InetAddress

/**
 * The tunnel: ACTION_CONNECT builds it from startVpnService's extras and hands it to the packet
 * engine with the proxy; ACTION_DISCONNECT tears it down and stops the service.
 */
class MyVpnService : VpnService() {
    /**
     * Null while no tunnel is open.
     */
    private var tunnel: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.galvelia.app.ACTION_CONNECT" -> connect(intent)
            "com.galvelia.app.ACTION_DISCONNECT" -> {
                closeTunnel()
                stopSelf()
            }
        }
        // An unknown or missing action does nothing, and a killed service is not restarted.
        return START_NOT_STICKY
    }

    private fun connect(intent: Intent) {
        closeTunnel()
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .addAddress(InetAddress.getByName("10.8.0.2"), 32)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDnsServer(InetAddress.getByName("1.1.1.1"))
        intent.getStringArrayListExtra("SPLIT_APPS")?.forEach { app ->
            // An app that is not installed has nothing to leave out.
            try {
                builder.addDisallowedApplication(app)
            } catch (e: PackageManager.NameNotFoundException) {
            }
        }
        // establish() gives null without VPN consent; the service then stops itself and no tunnel
        // is recorded.
        val established = builder.establish() ?: return stopSelf()
        tunnel = established
        PacketEngine.start(
            established.fd,
            intent.getStringExtra("ROUTING_MODE") ?: "socks5",
            intent.getStringExtra("PROXY_TYPE"),
            intent.getStringExtra("PROXY_IP"),
            intent.getIntExtra("PROXY_PORT", 0),
            intent.getStringExtra("PROXY_USER"),
            intent.getStringExtra("PROXY_PASS")
        )
    }

    private fun closeTunnel() {
        tunnel?.let {
            PacketEngine.stop()
            it.close()
        }
        // Cleared even when nothing was open, so calling closeTunnel twice does nothing the second
        // time.
        tunnel = null
    }

    override fun onDestroy() {
        closeTunnel()
        super.onDestroy()
    }
}
