// Stand-in for the packet engine that moves the tunnel's packets to a SOCKS5 or HTTP proxy. No package
// serves one, and a real one would outgrow the service that calls it. It forwards nothing: it only
// logs the start and stop that MyVpnService calls.
package com.galvelia.app.engine

import android.util.Log

object PacketEngine {
    fun start(tunFd: Int, routingMode: String, proxyType: String?, ip: String?, port: Int, user: String?, password: String?) {
        Log.i("PacketEngine", "start fd=$tunFd mode=$routingMode proxy=$proxyType://$ip:$port (stand-in: forwards nothing)")
    }

    fun stop() {
        Log.i("PacketEngine", "stop")
    }
}
