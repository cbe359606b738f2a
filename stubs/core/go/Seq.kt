/* Stand-in for gomobile's go.Seq, which comes with the Xray core library (see libv2ray/Libv2ray.kt). */
package go

object Seq {
    fun setContext(ctx: Any?) {}
}
