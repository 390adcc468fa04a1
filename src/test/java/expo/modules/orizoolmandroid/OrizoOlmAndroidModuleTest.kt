/*
 * Robolectric tests of the Olm module through ModuleHost. Most operations take a JSON string
 * carrying `accountId` and resolve to a JSON string. Failures surface as CodedException codes
 * through `failureOnMain`. Alice and Bob are two accounts in the same process, so one device can
 * encrypt for the other. The last test bypasses the module and checks the encrypted on-disk state
 * store directly.
 */
package expo.modules.orizoolmandroid

import com.talraren.gymapp.awaitOnMain
import com.talraren.gymapp.failureOnMain
import com.talraren.gymapp.host
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.exception.CodedException
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OrizoOlmAndroidModuleTest {
  private val olm: ModuleHost = host(OrizoOlmAndroidModule())

  @After
  fun tearDown() = olm.destroy()

  /**
   * Serialises the payload, waits for the result and parses the reply string back into a
   * JSONObject.
   */
  private fun call(operation: String, payload: JSONObject) =
    JSONObject(olm.call(operation, payload.toString()).awaitOnMain() as String)

  private fun account(id: String) = JSONObject().put("accountId", id)

  /**
   * The cast fails the test if the error is not a CodedException, so only coded failures pass.
   */
  private fun failure(operation: String, payload: String) = olm.call(operation, payload).failureOnMain() as CodedException

  @Test
  fun accountLifecycle() {
    assertFalse(call("hasAccount", account("alice")).getBoolean("available"))
    val first = call("bootstrap", account("alice"))
    assertTrue(first.getBoolean("created"))
    // A second bootstrap is idempotent: `created` is false and the identity key is unchanged.
    val second = call("bootstrap", account("alice"))
    assertFalse(second.getBoolean("created"))
    assertEquals(first.getString("identityKey"), second.getString("identityKey"))
    assertTrue(call("hasAccount", account("alice")).getBoolean("available"))
    assertEquals(first.getString("signingKey"), call("identity", account("alice")).getString("signingKey"))
    assertTrue(call("removeAccount", account("alice")).getBoolean("removed"))
    assertFalse(call("hasAccount", account("alice")).getBoolean("available"))
    // Once removed, the account is reported as missing rather than recreated.
    assertEquals("E_OLM_NO_ACCOUNT", failure("identity", account("alice").toString()).code)
  }

  @Test
  fun oneTimeKeysAreGeneratedPublishedAndReset() {
    call("bootstrap", account("alice"))
    val generated = call("generateOneTimeKeys", account("alice").put("count", 3)).getJSONObject("oneTimeKeys")
    assertEquals(3, generated.length())
    assertEquals(3, call("markOneTimeKeysPublished", account("alice")).getInt("published"))
    val more = call("generateOneTimeKeys", account("alice").put("count", 2)).getJSONObject("oneTimeKeys")
    assertEquals(2, more.length())
    val diagnostics = call("diagnostics", account("alice"))
    // Worked counts: 3 generated and published, then 2 more, gives 5 held and 2 unpublished, so
    // published keys stay counted until reset.
    assertEquals(5, diagnostics.getInt("oneTimeKeys"))
    assertEquals(2, diagnostics.getInt("unpublishedOneTimeKeys"))
    call("resetSessionsAndOneTimeKeys", account("alice"))
    assertEquals(0, call("diagnostics", account("alice")).getInt("oneTimeKeys"))
  }

  @Test
  fun messagesEncryptedForAnotherDeviceDecryptThereAndSessionsClear() {
    call("bootstrap", account("alice"))
    val bobKey = call("bootstrap", account("bob")).getString("identityKey")
    val devices = org.json.JSONArray().put(JSONObject().put("deviceId", "bob-phone").put("identityKey", bobKey))
    val query = account("alice").put("deviceIds", org.json.JSONArray().put("bob-phone"))
    // No session exists before the first encryption.
    assertFalse(call("hasSessions", query).getJSONObject("sessions").getBoolean("bob-phone"))

    val envelopes = call("encryptForDevices", account("alice").put("plaintext", "lift heavy").put("devices", devices))
      .getJSONArray("envelopes")
    // Encrypting for bob-phone is what creates the session.
    assertTrue(call("hasSessions", query).getJSONObject("sessions").getBoolean("bob-phone"))
    val envelope = envelopes.getJSONObject(0)
    assertEquals("lift heavy", call("decryptEnvelope", account("bob").put("envelope", envelope)).getString("plaintext"))
    // The same envelope sent twice more in one batch still decrypts on its second copy, so
    // repeating an envelope does not fail.
    val many = call("decryptEnvelopes", account("bob").put("envelopes", org.json.JSONArray().put(envelope).put(envelope)))
      .getJSONArray("results")
    assertEquals("lift heavy", many.getJSONObject(1).getString("plaintext"))
    // Alice cannot open what was sealed for Bob.
    assertEquals("E_OLM_DECRYPT", failure("decryptEnvelope", account("alice").put("envelope", envelope).toString()).code)

    // One session was cleared: the one with bob-phone.
    assertEquals(1, call("clearSessions", account("alice")).getInt("cleared"))
    assertFalse(call("hasSessions", query).getJSONObject("sessions").getBoolean("bob-phone"))
  }

  @Test
  fun signatureVerifiesOnlyForItsMessage() {
    val signingKey = call("bootstrap", account("alice")).getString("signingKey")
    val signature = call("sign", account("alice").put("message", "set 3")).getString("signature")
    val check = JSONObject().put("signingKey", signingKey).put("signature", signature)
    // `put` replaces `message` on the reused object, so the second check has the same key and
    // signature but a different message.
    assertTrue(call("verify", check.put("message", "set 3")).getBoolean("valid"))
    assertFalse(call("verify", check.put("message", "set 4")).getBoolean("valid"))
  }

  @Test
  fun barrierSettlesAfterQueuedCalls() {
    // Three async bootstraps are queued and not awaited. ModuleHost runs async calls one at a time
    // in call order, so once the barrier settles, all three must be complete.
    val queued = (1..3).map { olm.call("bootstrap", account("user$it").toString()) }
    val barrier = olm.call("barrier", account("user1").toString())
    assertTrue(JSONObject(barrier.awaitOnMain() as String).getBoolean("settled"))
    assertTrue(queued.all { it.isCompleted })
  }

  @Test
  fun invalidRequestsAndEngineErrorsCarryTheirCodes() {
    assertEquals("E_OLM_INVALID_REQUEST", failure("bootstrap", "not json").code)
    // An empty object fails for lack of accountId, the same code as unparsable input.
    assertEquals("E_OLM_INVALID_REQUEST", failure("bootstrap", "{}").code)
    call("bootstrap", account("alice"))
    // Alice is bootstrapped first, so this failure comes from count 0, not from a missing account.
    assertEquals("E_OLM_INVALID_REQUEST", failure("generateOneTimeKeys", account("alice").put("count", 0).toString()).code)
  }

  @Test
  fun recoveryKeyDerivationGivesThirtyTwoBytesAndWipesInputs() {
    val password = "correct horse".toByteArray()
    val salt = ByteArray(16) { it.toByte() }
    // This call takes raw byte arrays, not JSON, and returns 32 key bytes.
    val key = olm.call("deriveRecoveryPassphraseKey", password, salt).awaitOnMain() as ByteArray
    assertEquals(32, key.size)
    // Derivation zeroes both caller arrays in place, so they cannot be reused afterwards; hence
    // the fresh copies below.
    assertTrue(password.all { it == 0.toByte() } && salt.all { it == 0.toByte() })
    val again = olm.call("deriveRecoveryPassphraseKey", "correct horse".toByteArray(), ByteArray(16) { it.toByte() })
    // The same password and salt give the same key.
    assertArrayEquals(key, again.awaitOnMain() as ByteArray)

    val empty = olm.call("deriveRecoveryPassphraseKey", ByteArray(0), ByteArray(16)).failureOnMain() as CodedException
    assertEquals("E_RECOVERY_KDF_INVALID_INPUT", empty.code)
    // An 8-byte salt is rejected where the 16-byte one above was accepted.
    val shortSalt = olm.call("deriveRecoveryPassphraseKey", "pw".toByteArray(), ByteArray(8)).failureOnMain() as CodedException
    assertEquals("E_RECOVERY_KDF_INVALID_INPUT", shortSalt.code)
  }

  @Test
  fun stateStoreReadsBackWhatItWroteAndRejectsMovedOrAlteredFiles() {
    val context = RuntimeEnvironment.getApplication()
    val store = NativeOlmStateStore(context)
    val key = ByteArray(32) { 7 }
    store.write("alice", key, byteArrayOf(1, 2, 3))
    store.read("alice")!!.let {
      assertArrayEquals(key, it.stateKey)
      assertArrayEquals(byteArrayOf(1, 2, 3), it.opaqueState)
    }
    store.write("bob", key, byteArrayOf(4))
    // Files live under noBackupFilesDir.
    val directory = File(context.noBackupFilesDir, "orizo_olm_v2")
    val aliceFile = stateFile("alice", directory)
    // Alice's file under Bob's name does not authenticate: the account is part of its AAD.
    aliceFile.copyTo(stateFile("bob", directory), overwrite = true)
    // The read throws rather than returning null.
    assertEquals("The native Olm state could not be authenticated", runCatching { store.read("bob") }.exceptionOrNull()?.message)

    store.write("alice", key, byteArrayOf(1, 2, 3))
    val bytes = aliceFile.readBytes()
    // Changing one byte of a valid file makes the read fail.
    bytes[20] = (bytes[20] + 1).toByte()
    aliceFile.writeBytes(bytes)
    assertTrue(runCatching { store.read("alice") }.isFailure)

    store.write("alice", key, byteArrayOf(1, 2, 3))
    // A file cut short by one byte no longer counts as a held account, yet remove still deletes it
    // and reports true once.
    aliceFile.writeBytes(aliceFile.readBytes().copyOf(aliceFile.length().toInt() - 1))
    assertFalse(store.contains("alice"))
    assertTrue(store.remove("alice"))
    assertFalse(store.remove("alice"))
  }

  /**
   * Mirrors the store's naming: lowercase hex SHA-256 of the account id (64 characters) plus
   * ".state".
   */
  private fun stateFile(accountId: String, directory: File): File {
    val hash = java.security.MessageDigest.getInstance("SHA-256").digest(accountId.toByteArray())
      .joinToString("") { "%02x".format(it) }
    return File(directory, "$hash.state")
  }
}
