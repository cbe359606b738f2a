package space.dark.vpn

/** A Telegram MTProto proxy: its server, port, secret and the tg://proxy link built from them. */
data class TgProxy(val server: String, val port: Int, val secret: String, val link: String)
