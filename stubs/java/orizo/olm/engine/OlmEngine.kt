// Stand-in for the logic of the native Olm engine liborizo_olm_android (the project's own Rust
// library, absent here), reached through the JNI shim in stubs/native. Plain JDK crypto: an account
// is an Ed25519 signing key and an X25519 identity key; a message for a device is sealed with
// AES-GCM under a key derived from the X25519 agreement of the two identity keys. The engine's
// state is JSON sealed with AES-GCM under the state key it is given. The README lists the payloads.
package orizo.olm.engine

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object OlmEngine {
  private const val MAGIC = 0x4F4C4D42
  private const val VERSION = 1
  private const val KDF_ITERATIONS = 600_000
  private val random = SecureRandom()

  private class EngineError(val code: String, message: String) : Exception(message)

  @JvmStatic
  fun invoke(operation: String, payload: String, opaqueState: ByteArray?, stateKey: ByteArray?): ByteArray = try {
    val request = runCatching { JSONObject(payload) }.getOrElse { fail("E_OLM_INVALID_REQUEST", "The request is not JSON") }
    val key = stateKey?.takeIf { it.size == 32 } ?: fail("E_OLM_STATE_KEY", "The state key must be 32 bytes")
    val state = if (opaqueState == null || opaqueState.isEmpty()) JSONObject() else open(opaqueState, key)
    val before = state.toString()
    val result = run(operation, request, state)
    val after = state.toString()
    response(true, result, if (after != before) seal(after.toByteArray(), key) else ByteArray(0))
  } catch (error: EngineError) {
    response(false, JSONObject().put("code", error.code).put("message", error.message), ByteArray(0))
  }

  /** PBKDF2-HMAC-SHA256 over the password's bytes. */
  @JvmStatic
  fun deriveRecoveryPassphraseKey(password: ByteArray, salt: ByteArray): ByteArray {
    require(password.isNotEmpty() && salt.size == 16) { "Invalid key derivation input" }
    val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(password, "HmacSHA256")) }
    var block = mac.doFinal(salt + byteArrayOf(0, 0, 0, 1))
    val key = block.copyOf()
    repeat(KDF_ITERATIONS - 1) {
      block = mac.doFinal(block)
      for (i in key.indices) key[i] = (key[i].toInt() xor block[i].toInt()).toByte()
    }
    return key
  }

  private fun run(operation: String, request: JSONObject, state: JSONObject): JSONObject = when (operation) {
    "bootstrap" -> {
      val created = !state.has("account")
      if (created) state.put("account", newAccount())
      identity(state).put("created", created)
    }
    "identity" -> identity(state)
    "generateOneTimeKeys" -> {
      account(state)
      val count = request.optInt("count", -1).takeIf { it in 1..100 } ?: fail("E_OLM_INVALID_REQUEST", "count must be 1 to 100")
      val keys = state.optJSONArray("oneTimeKeys") ?: JSONArray().also { state.put("oneTimeKeys", it) }
      repeat(count) {
        val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        val id = state.optInt("nextKeyId", 1).also { state.put("nextKeyId", it + 1) }
        keys.put(
          JSONObject().put("id", "otk$id").put("publicKey", encode(raw(pair.public)))
            .put("privateKey", encode(pair.private.encoded)).put("published", false),
        )
      }
      JSONObject().put("oneTimeKeys", oneTimeKeys(state, published = false))
    }
    "markOneTimeKeysPublished" -> {
      account(state)
      val unpublished = objects(state.optJSONArray("oneTimeKeys")).filter { !it.getBoolean("published") }
      unpublished.forEach { it.put("published", true) }
      JSONObject().put("published", unpublished.size)
    }
    "hasSessions" -> {
      val sessions = state.optJSONObject("sessions") ?: JSONObject()
      val result = JSONObject()
      strings(request.optJSONArray("deviceIds")).forEach { result.put(it, sessions.has(it)) }
      JSONObject().put("sessions", result)
    }
    "encryptForDevices" -> {
      val account = account(state)
      val plaintext = request.optString("plaintext").takeIf { request.has("plaintext") }
        ?: fail("E_OLM_INVALID_REQUEST", "plaintext is missing")
      val devices = objects(request.optJSONArray("devices")).ifEmpty { fail("E_OLM_INVALID_REQUEST", "devices are missing") }
      val sessions = state.optJSONObject("sessions") ?: JSONObject().also { state.put("sessions", it) }
      val envelopes = JSONArray()
      devices.forEach { device ->
        val deviceId = device.optString("deviceId").ifBlank { fail("E_OLM_INVALID_REQUEST", "deviceId is missing") }
        val theirKey = device.optString("identityKey")
        val messageKey = messageKey(account, theirKey)
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val ciphertext = Cipher.getInstance("AES/GCM/NoPadding").run {
          init(Cipher.ENCRYPT_MODE, messageKey, GCMParameterSpec(128, nonce))
          doFinal(plaintext.toByteArray())
        }
        sessions.put(deviceId, JSONObject().put("identityKey", theirKey))
        envelopes.put(
          JSONObject().put("deviceId", deviceId).put("senderKey", account.getString("identityKey"))
            .put("nonce", encode(nonce)).put("ciphertext", encode(ciphertext)),
        )
      }
      JSONObject().put("envelopes", envelopes)
    }
    "decryptEnvelope" -> JSONObject().put("plaintext", decrypt(account(state), request.optJSONObject("envelope")))
    "decryptEnvelopes" -> {
      val account = account(state)
      val results = JSONArray()
      objects(request.optJSONArray("envelopes")).forEach { envelope ->
        results.put(
          try {
            JSONObject().put("plaintext", decrypt(account, envelope))
          } catch (error: EngineError) {
            JSONObject().put("code", error.code).put("message", error.message)
          },
        )
      }
      JSONObject().put("results", results)
    }
    "clearSessions" -> {
      val count = state.optJSONObject("sessions")?.length() ?: 0
      state.remove("sessions")
      JSONObject().put("cleared", count)
    }
    "resetSessionsAndOneTimeKeys" -> {
      account(state)
      state.remove("sessions")
      state.remove("oneTimeKeys")
      JSONObject().put("reset", true)
    }
    "sign" -> {
      val account = account(state)
      val message = request.optString("message").takeIf { request.has("message") }
        ?: fail("E_OLM_INVALID_REQUEST", "message is missing")
      val signature = Signature.getInstance("Ed25519").run {
        initSign(privateKey("Ed25519", account.getString("signingPrivateKey")))
        update(message.toByteArray())
        sign()
      }
      JSONObject().put("signature", encode(signature))
    }
    "verify" -> {
      val valid = runCatching {
        Signature.getInstance("Ed25519").run {
          initVerify(publicKey("Ed25519", request.getString("signingKey")))
          update(request.getString("message").toByteArray())
          verify(decode(request.getString("signature")))
        }
      }.getOrDefault(false)
      JSONObject().put("valid", valid)
    }
    "diagnostics" -> JSONObject()
      .put("hasAccount", state.has("account"))
      .put("oneTimeKeys", state.optJSONArray("oneTimeKeys")?.length() ?: 0)
      .put("unpublishedOneTimeKeys", oneTimeKeys(state, published = false).length())
      .put("sessions", state.optJSONObject("sessions")?.length() ?: 0)
    else -> fail("E_OLM_UNKNOWN_OPERATION", "Unknown operation $operation")
  }

  private fun newAccount(): JSONObject {
    val signing = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    val identity = KeyPairGenerator.getInstance("X25519").generateKeyPair()
    return JSONObject()
      .put("signingKey", encode(raw(signing.public))).put("signingPrivateKey", encode(signing.private.encoded))
      .put("identityKey", encode(raw(identity.public))).put("identityPrivateKey", encode(identity.private.encoded))
  }

  private fun account(state: JSONObject): JSONObject =
    state.optJSONObject("account") ?: fail("E_OLM_NO_ACCOUNT", "The account has not been bootstrapped")

  private fun identity(state: JSONObject): JSONObject {
    val account = account(state)
    return JSONObject().put("identityKey", account.getString("identityKey")).put("signingKey", account.getString("signingKey"))
  }

  private fun oneTimeKeys(state: JSONObject, published: Boolean): JSONObject {
    val result = JSONObject()
    objects(state.optJSONArray("oneTimeKeys")).filter { it.getBoolean("published") == published }
      .forEach { result.put(it.getString("id"), it.getString("publicKey")) }
    return result
  }

  private fun decrypt(account: JSONObject, envelope: JSONObject?): String {
    envelope ?: fail("E_OLM_INVALID_REQUEST", "envelope is missing")
    return try {
      Cipher.getInstance("AES/GCM/NoPadding").run {
        init(Cipher.DECRYPT_MODE, messageKey(account, envelope.getString("senderKey")), GCMParameterSpec(128, decode(envelope.getString("nonce"))))
        String(doFinal(decode(envelope.getString("ciphertext"))))
      }
    } catch (error: EngineError) {
      throw error
    } catch (error: Exception) {
      fail("E_OLM_DECRYPT", "The envelope could not be decrypted")
    }
  }

  /** Both sides reach the same key: SHA-256 of the X25519 agreement of the two identity keys. */
  private fun messageKey(account: JSONObject, theirIdentityKey: String): SecretKeySpec {
    val theirs = runCatching { publicKey("X25519", theirIdentityKey) }.getOrElse { fail("E_OLM_INVALID_REQUEST", "The identity key is invalid") }
    val secret = KeyAgreement.getInstance("X25519").run {
      init(privateKey("X25519", account.getString("identityPrivateKey")))
      doPhase(theirs, true)
      generateSecret()
    }
    return SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret), "AES")
  }

  private fun open(sealed: ByteArray, key: ByteArray): JSONObject = try {
    Cipher.getInstance("AES/GCM/NoPadding").run {
      init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, sealed, 0, 12))
      JSONObject(String(doFinal(sealed, 12, sealed.size - 12)))
    }
  } catch (error: Exception) {
    fail("E_OLM_STATE", "The engine state could not be opened")
  }

  private fun seal(plain: ByteArray, key: ByteArray): ByteArray {
    val nonce = ByteArray(12).also { random.nextBytes(it) }
    return nonce + Cipher.getInstance("AES/GCM/NoPadding").run {
      init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
      doFinal(plain)
    }
  }

  private fun response(ok: Boolean, result: JSONObject, state: ByteArray): ByteArray {
    val bytes = ByteArrayOutputStream()
    DataOutputStream(bytes).use { out ->
      val text = result.toString().toByteArray()
      out.writeInt(MAGIC)
      out.writeByte(VERSION)
      out.writeByte(if (ok) 1 else 0)
      out.writeInt(text.size)
      out.write(text)
      out.writeInt(state.size)
      out.write(state)
    }
    return bytes.toByteArray()
  }

  // X.509 encodings of Ed25519 and X25519 public keys are a 12-byte prefix and the 32-byte key.
  private fun raw(key: PublicKey) = key.encoded.copyOfRange(12, 44)

  private fun publicKey(algorithm: String, raw: String): PublicKey {
    val prefix = if (algorithm == "Ed25519") "302a300506032b6570032100" else "302a300506032b656e032100"
    val bytes = prefix.chunked(2).map { it.toInt(16).toByte() }.toByteArray() + decode(raw)
    return KeyFactory.getInstance(algorithm).generatePublic(X509EncodedKeySpec(bytes))
  }

  private fun privateKey(algorithm: String, encoded: String): PrivateKey =
    KeyFactory.getInstance(algorithm).generatePrivate(PKCS8EncodedKeySpec(decode(encoded)))

  private fun objects(array: JSONArray?) = (0 until (array?.length() ?: 0)).mapNotNull { array!!.optJSONObject(it) }

  private fun strings(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getString(it) }

  private fun encode(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

  private fun decode(text: String): ByteArray = Base64.getDecoder().decode(text)

  private fun fail(code: String, message: String): Nothing = throw EngineError(code, message)
}
