// Stand-in for the native hev-socks5-tunnel engine (libhev-socks5-tunnel behind hev.htproxy.TProxyService), which can't
// run here: it takes the YAML config file and the TUN descriptor as the native library does and keeps its run state.
package ru.dalsanor.android.standin

import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "hev.htproxy.TProxyService", isInAndroidSdk = false)
class ShadowTProxyService {
    companion object {
        @Volatile
        var config: String? = null
            private set

        @Volatile
        var tunFd = -1
            private set

        @Volatile
        var running = false
            private set

        @JvmStatic
        @Implementation
        fun TProxyStartService(configPath: String, fd: Int): Boolean {
            config = File(configPath).readText()
            tunFd = fd
            running = true
            return true
        }

        @JvmStatic
        @Implementation
        fun TProxyStopService(): Boolean {
            val wasRunning = running
            running = false
            return wasRunning
        }

        @JvmStatic
        @Implementation
        fun TProxyIsRunning(): Boolean = running

        @JvmStatic
        @Implementation
        fun TProxyGetStats(): LongArray = longArrayOf(0, 0, 0, 0)
    }
}
