/*
 * Exposes an Expo module whose async functions pass JSON request strings to a native Olm engine
 * and return its JSON result. Every Olm operation goes through run on one single-thread worker.
 * run loads the account's stored state by accountId, hands it to invokeRust, and wipes it
 * afterward. invokeRust calls NativeOlmBridge, decodes its binary reply, turns failures into coded
 * exceptions, and writes any returned state back under the same state key. Recovery key derivation
 * runs on a second single-thread worker.
 */
package expo.modules.orizoolmandroid

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class OrizoOlmAndroidModule : Module() {
  companion object {
    /**
     * Every bridge reply must start with this four-byte value, or decodeResponse rejects it.
     */
    private const val BRIDGE_MAGIC = 0x4F4C4D42
    private const val BRIDGE_VERSION = 1
    /**
     * Upper bounds on the result and state lengths read from a reply: 4 MiB and 32 MiB.
     */
    private const val MAX_RESULT_BYTES = 4 * 1024 * 1024
    private const val MAX_STATE_BYTES = 32 * 1024 * 1024
    internal const val MAX_RECOVERY_PASSWORD_BYTES = 1024
    internal const val RECOVERY_KDF_SALT_BYTES = 16
    internal const val RECOVERY_KDF_OUTPUT_BYTES = 32
  }

  /**
   * One thread runs every state read, native call and state write, so two requests can never
   * interleave their read-modify-write of an account. The thread is a daemon, so it does not keep
   * the process alive.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "orizo-olm-worker").apply { isDaemon = true }
  }
  private val worker = executor.asCoroutineDispatcher()
  /**
   * A separate thread lets a slow derivation run without holding up queued Olm requests.
   */
  private val kdfExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "orizo-recovery-kdf-worker").apply { isDaemon = true }
  }
  private val kdfWorker = kdfExecutor.asCoroutineDispatcher()

  override fun definition() = ModuleDefinition {
    Name("OrizoOlmAndroid")

    // Each function passes its own name as the operation string that run and the native engine
    // dispatch on.
    AsyncFunction("bootstrap") Coroutine { payload: String -> run("bootstrap", payload) }
    AsyncFunction("hasAccount") Coroutine { payload: String -> run("hasAccount", payload) }
    AsyncFunction("identity") Coroutine { payload: String -> run("identity", payload) }
    AsyncFunction("generateOneTimeKeys") Coroutine { payload: String -> run("generateOneTimeKeys", payload) }
    AsyncFunction("markOneTimeKeysPublished") Coroutine { payload: String -> run("markOneTimeKeysPublished", payload) }
    AsyncFunction("hasSessions") Coroutine { payload: String -> run("hasSessions", payload) }
    AsyncFunction("encryptForDevices") Coroutine { payload: String -> run("encryptForDevices", payload) }
    AsyncFunction("decryptEnvelope") Coroutine { payload: String -> run("decryptEnvelope", payload) }
    AsyncFunction("decryptEnvelopes") Coroutine { payload: String -> run("decryptEnvelopes", payload) }
    AsyncFunction("clearSessions") Coroutine { payload: String -> run("clearSessions", payload) }
    AsyncFunction("resetSessionsAndOneTimeKeys") Coroutine { payload: String -> run("resetSessionsAndOneTimeKeys", payload) }
    AsyncFunction("barrier") Coroutine { payload: String -> run("barrier", payload) }
    AsyncFunction("sign") Coroutine { payload: String -> run("sign", payload) }
    AsyncFunction("verify") Coroutine { payload: String -> run("verify", payload) }
    AsyncFunction("diagnostics") Coroutine { payload: String -> run("diagnostics", payload) }
    AsyncFunction("removeAccount") Coroutine { payload: String -> run("removeAccount", payload) }
    // Takes raw bytes rather than a JSON payload and bypasses run.
    AsyncFunction("deriveRecoveryPassphraseKey") Coroutine { password: ByteArray, salt: ByteArray ->
      deriveRecoveryPassphraseKey(password, salt)
    }

    // Closes both dispatchers and interrupts any running task when the module is torn down.
    OnDestroy {
      worker.close()
      executor.shutdownNow()
      kdfWorker.close()
      kdfExecutor.shutdownNow()
    }
  }

  internal suspend fun deriveRecoveryPassphraseKey(password: ByteArray, salt: ByteArray): ByteArray {
    return withContext(kdfWorker) {
      RecoveryPassphraseKeyDerivation(password, salt).derive()
    }
  }

  /**
   * Requests are handled in the order they were submitted, because the worker has a single thread.
   */
  internal suspend fun run(operation: String, payload: String): String = withContext(worker) {
    val reactContext = appContext.reactContext
      ?: throw CodedException("E_OLM_CONTEXT", "The Android application context is unavailable", null)
    val request = try {
      JSONObject(payload)
    } catch (error: Exception) {
      throw CodedException("E_OLM_INVALID_REQUEST", "The native Olm request is invalid", null)
    }
    val store = NativeOlmStateStore(reactContext)

    // Verification needs no stored account, so it runs against a fresh state that is never persisted.
    if (operation == "verify") {
      val verifyState = store.create()
      return@withContext try {
        invokeRust(operation, payload, verifyState, store = null, accountId = null)
      } finally {
        verifyState.clear()
      }
    }

    // optString returns an empty string when the key is absent, so a missing accountId fails the
    // isBlank check.
    val accountId = request.optString("accountId")
    if (accountId.isBlank()) {
      throw CodedException("E_OLM_INVALID_REQUEST", "The native Olm account namespace is missing", null)
    }

    // These three operations are answered without the native engine. barrier completes only after
    // every earlier queued request has finished.
    when (operation) {
      "hasAccount" -> return@withContext JSONObject().put("available", store.contains(accountId)).toString()
      "removeAccount" -> return@withContext JSONObject().put("removed", store.remove(accountId)).toString()
      "barrier" -> return@withContext JSONObject().put("settled", true).toString()
    }

    // An account with no stored state starts from a fresh state. That state is saved only if the
    // engine returns a new one.
    val state = store.read(accountId) ?: store.create()
    return@withContext try {
      invokeRust(operation, payload, state, store, accountId)
    } finally {
      // Wipes the state in finally, so the secret is cleared even when invokeRust throws.
      state.clear()
    }
  }

  private fun invokeRust(
    operation: String,
    payload: String,
    state: NativeOlmStoredState,
    store: NativeOlmStateStore?,
    accountId: String?
  ): String {
    val raw = try {
      // UnsatisfiedLinkError means the native library could not be linked, and it is reported as
      // an unavailable engine.
      NativeOlmBridge.invoke(operation, payload, state.opaqueState, state.stateKey)
    } catch (error: UnsatisfiedLinkError) {
      throw CodedException("E_OLM_NATIVE_UNAVAILABLE", "The Android native Olm engine is unavailable", null)
    }

    val response = try {
      decodeResponse(raw)
    } catch (error: Exception) {
      // The raw reply is zeroed on both the failure path and the success path.
      raw.fill(0)
      throw CodedException("E_OLM_NATIVE_RESPONSE", "The Android native Olm response is invalid", null)
    }
    raw.fill(0)

    // A failed reply's result may carry code and message fields. If it is not valid JSON, or these
    // fields are blank, generic defaults are used.
    if (!response.ok) {
      val body = try {
        JSONObject(response.result)
      } catch (error: Exception) {
        JSONObject()
      }
      val code = body.optString("code").ifBlank { "E_OLM_NATIVE" }
      val message = body.optString("message").ifBlank { "The Android native Olm operation failed" }
      throw CodedException(code, message, null)
    }

    // Verify passes no store. A new state returned by verify is therefore treated as an invalid
    // reply rather than being silently dropped.
    response.opaqueState?.let { nextState ->
      if (store == null || accountId == null) {
        nextState.fill(0)
        throw CodedException("E_OLM_NATIVE_RESPONSE", "The Android native Olm state target is invalid", null)
      }
      try {
        // The new state is saved under the same stateKey that was used for reading it.
        store.write(accountId, state.stateKey, nextState)
      } catch (error: Exception) {
        throw CodedException("E_OLM_STORAGE", "The Android native Olm state could not be saved", null)
      } finally {
        nextState.fill(0)
      }
    }

    return response.result
  }

  private data class NativeOlmWireResponse(
    val ok: Boolean,
    val result: String,
    val opaqueState: ByteArray?
  )

  // Wire format: magic, version byte, status byte, length-prefixed UTF-8 result, length-prefixed state.
  private fun decodeResponse(raw: ByteArray): NativeOlmWireResponse {
    /**
     * The smallest valid reply is 16 bytes: 4 magic, 1 version, 1 status, a 4-byte length, a
     * 2-byte result, and a 4-byte zero state length.
     */
    return DataInputStream(ByteArrayInputStream(raw)).use { input ->
      val magic = input.readInt()
      if (magic != BRIDGE_MAGIC) throw NativeOlmStorageException("Invalid native Olm bridge header")
      val version = input.readUnsignedByte()
      if (version != BRIDGE_VERSION) throw NativeOlmStorageException("Invalid native Olm bridge header")
      val ok = when (input.readUnsignedByte()) {
        0 -> false
        1 -> true
        else -> throw NativeOlmStorageException("Invalid native Olm bridge status")
      }
      val resultLength = input.readInt()
      // Results shorter than 2 bytes are rejected; 2 bytes is the length of the smallest JSON
      // object, {}.
      if (resultLength < 2 || resultLength > MAX_RESULT_BYTES) {
        throw NativeOlmStorageException("Invalid native Olm result size")
      }
      val resultRaw = ByteArray(resultLength)
      input.readFully(resultRaw)
      val result = resultRaw.toString(StandardCharsets.UTF_8)
      resultRaw.fill(0)

      val stateLength = input.readInt()
      if (stateLength < 0 || stateLength > MAX_STATE_BYTES) {
        throw NativeOlmStorageException("Invalid native Olm state size")
      }
      // A zero length means the engine returned no new state, so invokeRust skips the write.
      val state = if (stateLength == 0) {
        null
      } else {
        ByteArray(stateLength).also { input.readFully(it) }
      }
      // Any byte left after the state makes the whole reply invalid.
      if (input.read() != -1) {
        throw NativeOlmStorageException("Trailing native Olm bridge data")
      }
      NativeOlmWireResponse(ok, result, state)
    }
  }

}
