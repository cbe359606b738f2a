/* Stand-in for the Xray core library's callback interface (see Libv2ray.kt). */
package libv2ray

interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(status: Long, message: String?): Long
}
