/*
 * Loads the hev-socks5-tunnel native library on first access and exposes its start, stop, status
 * and stats functions as static JNI calls.
 */
package hev.htproxy

import kotlin.jvm.JvmStatic

object TProxyService {
    init {
        System.loadLibrary("hev-socks5-tunnel")
    }

    @JvmStatic
    external fun TProxyStartService(configPath: String, fd: Int): Boolean
    @JvmStatic
    external fun TProxyStopService(): Boolean
    @JvmStatic
    external fun TProxyIsRunning(): Boolean
    @JvmStatic
    external fun TProxyGetStats(): LongArray?
}
