/*
 * Converts between bytes and standard base64 text (alphabet with + and /). AppApi.multipart uses
 * decode to turn base64 file parts back into bytes before writing them into the request body.
 */
package space.dark.vpn

import java.io.ByteArrayOutputStream

object B64 {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
    // Обратная таблица: индекс — код символа, -1 для символов вне алфавита.
    private val DECODE_TABLE = IntArray(128) { -1 }.also { t ->
        for (i in ALPHABET.indices) t[ALPHABET[i].code] = i
    }

    fun decode(s: String): ByteArray {
        val out = ByteArrayOutputStream(s.length * 3 / 4)
        var acc = 0
        var bits = 0
        // Each character adds 6 bits to acc, and a byte is emitted whenever 8 bits are pending.
        // For example, "TQ" is 19, then 16, which gives acc 1232 with 12 bits; the byte 1232 shr 4
        // = 77 is written, and the leftover 4 bits are dropped.
        for (c in s) {
            if (c == '=') break
            val v = if (c.code < 128) DECODE_TABLE[c.code] else -1
            // Whitespace and line breaks are not skipped, so they also fail here.
            if (v < 0) throw IllegalArgumentException("bad base64")
            acc = (acc shl 6) or v
            bits += 6
            if (bits >= 8) {
                bits -= 8
                out.write((acc shr bits) and 0xff)
            }
        }
        return out.toByteArray()
    }

    fun encode(b: ByteArray): String {
        val s = StringBuilder()
        var i = 0
        // Each pass packs up to three bytes into 24 bits, filling missing bytes with 0, and
        // outputs four characters, using '=' for positions with no input byte.
        while (i < b.size) {
            val n = (b[i].toInt() and 0xff shl 16) or
                ((if (i + 1 < b.size) b[i + 1].toInt() and 0xff else 0) shl 8) or
                (if (i + 2 < b.size) b[i + 2].toInt() and 0xff else 0)
            s.append(ALPHABET[(n shr 18) and 63])
            s.append(ALPHABET[(n shr 12) and 63])
            s.append(if (i + 1 < b.size) ALPHABET[(n shr 6) and 63] else '=')
            s.append(if (i + 2 < b.size) ALPHABET[n and 63] else '=')
            i += 3
        }
        return s.toString()
    }
}
