package space.dark.vpn

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/** Ed25519 signature checks for the rules manifest, done by Bouncy Castle. */
object Ed25519 {
    /** The 32-byte key inside the base64 X.509 (SubjectPublicKeyInfo) form. */
    fun rawPublicKey(b64: String): ByteArray {
        val raw = SubjectPublicKeyInfo.getInstance(B64.decode(b64)).publicKeyData.bytes
        require(raw.size == Ed25519PublicKeyParameters.KEY_SIZE) { "bad Ed25519 key" }
        return raw
    }

    fun verify(key: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        val s = Ed25519Signer()
        s.init(false, Ed25519PublicKeyParameters(key, 0))
        s.update(message, 0, message.size)
        return s.verifySignature(signature)
    }
}
