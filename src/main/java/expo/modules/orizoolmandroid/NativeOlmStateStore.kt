/*
 * Keeps one encrypted Olm state file per account in the app's no-backup directory. Each file holds
 * a random 32-byte state key, wrapped by a per-account AES-GCM key in the Android keystore,
 * followed by the state bytes as given. Account ids are hashed to name both the file and the
 * keystore alias. write builds a temp file, syncs it, atomically renames it and syncs the
 * directory. read and contains parse the same header layout, and remove deletes the key, then the
 * files.
 */
package expo.modules.orizoolmandroid

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.system.Os
import android.system.OsConstants
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Renaming and directory sync are passed in so callers can substitute them; by default they are
 * the companion's replaceAtomically and fsyncDirectory.
 */
class NativeOlmStateStore(
    context: Context,
    private val atomicReplace: (File, File) -> Unit = ::replaceAtomically,
    private val syncDirectory: (File) -> Unit = ::fsyncDirectory,
) {
    private val packageName = context.packageName
    /**
     * The directory is created eagerly, so construction fails with IllegalStateException when it
     * cannot be made.
     */
    private val directory = File(context.noBackupFilesDir, DIRECTORY_NAME).also {
        if (!it.exists() && !it.mkdirs()) {
            error("Could not create native Olm state directory")
        }
    }

    /**
     * Reports true only when the file and key exist, the header is well formed, the sizes add up
     * exactly and the wrapped key decrypts to 32 bytes. Any parse or decryption failure yields
     * false instead of throwing, and the state bytes themselves are never read.
     */
    fun contains(accountId: String): Boolean {
        val accountHash = accountHash(accountId)
        val file = File(directory, "$accountHash.state")
        if (!file.isFile || !hasKey(accountHash)) return false
        return try {
            DataInputStream(BufferedInputStream(FileInputStream(file))).use { input ->
                val magic = input.readInt()
                val version = input.readUnsignedByte()
                if (magic != MAGIC || version != FORMAT_VERSION) return@use false
                val nonceSize = input.readUnsignedByte()
                if (nonceSize !in 12..16) return@use false
                val nonce = ByteArray(nonceSize).also { input.readFully(it) }
                val wrappedSize = input.readInt()
                // A wrapped 32-byte key is normally 48 bytes: 32 of ciphertext plus the 16-byte
                // GCM tag.
                if (wrappedSize !in 33..128) return@use false
                val wrappedKey = ByteArray(wrappedSize).also { input.readFully(it) }
                val stateSize = input.readInt()
                // For the length check below, a nonce of 12, a wrapped key of 48 and a state of
                // 100 require a file of 4+1+1+12+4+48+4+100 = 174 bytes.
                if (stateSize !in 1..MAX_STATE_BYTES) return@use false
                // The header sizes must account for the whole file, with no trailing data
                if (file.length() != 4L + 1L + 1L + nonceSize + 4L + wrappedSize + 4L + stateSize) return@use false
                val stateKey = decryptKey(accountHash, nonce, wrappedKey)
                // Secret buffers are zeroed whether or not the size check passes.
                try {
                    stateKey.size == NATIVE_STATE_KEY_BYTES
                } finally {
                    stateKey.fill(0)
                    nonce.fill(0)
                    wrappedKey.fill(0)
                }
            }
        } catch (exception: Exception) {
            false
        }
    }

    /**
     * Returns null only when no file exists. A malformed header, trailing byte, missing keystore
     * key or failed authentication throws NativeOlmStorageException, and I/O errors propagate. The
     * caller owns the returned arrays and can zero them with clear.
     */
    fun read(accountId: String): NativeOlmStoredState? {
        val accountHash = accountHash(accountId)
        val file = File(directory, "$accountHash.state")
        if (!file.isFile) return null
        return DataInputStream(BufferedInputStream(FileInputStream(file))).use { input ->
            val magic = input.readInt()
            val version = input.readUnsignedByte()
            if (magic != MAGIC || version != FORMAT_VERSION) {
                throw NativeOlmStorageException("The native Olm state format is invalid")
            }
            val nonceSize = input.readUnsignedByte()
            if (nonceSize !in 12..16) throw NativeOlmStorageException("The native Olm state nonce is invalid")
            val nonce = ByteArray(nonceSize).also { input.readFully(it) }
            val wrappedSize = input.readInt()
            if (wrappedSize !in 33..128) throw NativeOlmStorageException("The native Olm wrapped key size is invalid")
            val wrappedKey = ByteArray(wrappedSize).also { input.readFully(it) }
            val stateSize = input.readInt()
            if (stateSize !in 1..MAX_STATE_BYTES) throw NativeOlmStorageException("The native Olm state size is invalid")
            val opaqueState = ByteArray(stateSize).also { input.readFully(it) }
            // Detects trailing bytes by reading one more; -1 means end of file.
            if (input.read() != -1) throw NativeOlmStorageException("The native Olm state has trailing data")
            NativeOlmStoredState(decryptKey(accountHash, nonce, wrappedKey), opaqueState)
        }
    }

    /**
     * Makes a fresh random 32-byte key with an empty state; write rejects an empty state, so
     * content must be added before it is stored.
     */
    fun create(): NativeOlmStoredState =
        NativeOlmStoredState(ByteArray(NATIVE_STATE_KEY_BYTES).also { SecureRandom().nextBytes(it) }, ByteArray(0))

    /**
     * Only the state key is encrypted here, under the account's keystore key; the opaque state
     * bytes are written as given.
     */
    fun write(accountId: String, stateKey: ByteArray, opaqueState: ByteArray) {
        val accountHash = accountHash(accountId)
        if (stateKey.size != NATIVE_STATE_KEY_BYTES || opaqueState.isEmpty() || opaqueState.size > MAX_STATE_BYTES) {
            throw NativeOlmStorageException("The native Olm state is too large")
        }
        val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
        // The keystore key requires randomized encryption, so init picks the nonce itself, and it
        // is read back from cipher.iv below.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey(accountHash))
        // The AAD ties the wrapped key to this package, format version and account hash, so
        // decryptKey fails authentication if any of them differs.
        cipher.updateAAD(aad(accountHash))
        val wrappedKey = cipher.doFinal(stateKey)
        val file = File(directory, "$accountHash.state")
        val temporary = File(directory, "$accountHash.state.tmp")
        try {
            FileOutputStream(temporary).use { output ->
                // Layout: magic, version, nonce size, nonce, wrapped key size, wrapped key, state size, state
                DataOutputStream(BufferedOutputStream(output)).use { stream ->
                    stream.writeInt(MAGIC)
                    stream.writeByte(FORMAT_VERSION)
                    stream.writeByte(cipher.iv.size)
                    stream.write(cipher.iv)
                    stream.writeInt(wrappedKey.size)
                    stream.write(wrappedKey)
                    stream.writeInt(opaqueState.size)
                    stream.write(opaqueState)
                    stream.flush()
                    // Forces the bytes to disk before the rename, so a crash after the rename does
                    // not leave a file whose contents were never flushed.
                    output.fd.sync()
                }
            }
            atomicReplace(temporary, file)
            // Persists the directory entry changed by the rename.
            syncDirectory(directory)
        } finally {
            // After a successful move the temp file is already gone; on failure this removes the
            // partial file.
            temporary.delete()
        }
    }

    /**
     * Returns whether a file or key existed beforehand, not whether anything was deleted. The key
     * goes first, so if a later file deletion fails, the remaining state can no longer be
     * decrypted.
     */
    fun remove(accountId: String): Boolean {
        val accountHash = accountHash(accountId)
        val file = File(directory, "$accountHash.state")
        val temporary = File(directory, "$accountHash.state.tmp")
        val existed = file.exists() || hasKey(accountHash)
        val keyStore = keyStore()
        val keyAlias = alias(accountHash)
        if (keyStore.containsAlias(keyAlias)) {
            keyStore.deleteEntry(keyAlias)
            // Rechecks that the alias really disappeared after deletion.
            if (keyStore.containsAlias(keyAlias)) {
                throw NativeOlmStorageException("Could not remove native Olm storage key")
            }
        }
        var changed = false
        if (file.exists()) {
            if (!file.delete()) throw NativeOlmStorageException("Could not remove native Olm state")
            changed = true
        }
        if (temporary.exists()) {
            if (!temporary.delete()) throw NativeOlmStorageException("Could not remove temporary native Olm state")
            changed = true
        }
        // The directory is synced only when a file was actually deleted.
        if (changed) syncDirectory(directory)
        return existed
    }

    /**
     * Any cipher failure, such as a wrong nonce, wrong AAD or altered bytes, becomes one
     * authentication error; a missing key is reported separately.
     */
    private fun decryptKey(accountHash: String, nonce: ByteArray, wrappedKey: ByteArray): ByteArray {
        val key = keyStore().getKey(alias(accountHash), null) as? SecretKey
            ?: throw NativeOlmStorageException("The native Olm storage key is unavailable")
        return try {
            Cipher.getInstance(CIPHER_TRANSFORMATION).run {
                init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, nonce))
                updateAAD(aad(accountHash))
                doFinal(wrappedKey)
            }
        } catch (exception: Exception) {
            throw NativeOlmStorageException("The native Olm state could not be authenticated")
        }
    }

    /**
     * Reuses the existing key for the alias; otherwise generates a 256-bit AES-GCM keystore key
     * usable without user authentication.
     */
    private fun getOrCreateKey(accountHash: String): SecretKey {
        val keyStore = keyStore()
        val keyAlias = alias(accountHash)
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
        generator.init(
            KeyGenParameterSpec.Builder(
                alias(accountHash),
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false)
                .build(),
        )
        return generator.generateKey()
    }

    private fun hasKey(accountHash: String) = keyStore().containsAlias(alias(accountHash))

    /**
     * AndroidKeyStore must be loaded with null before use; a new instance is made on every call.
     */
    private fun keyStore() = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }

    private fun stateFile(accountId: String) = File(directory, "${accountHash(accountId)}.state")

    /**
     * Blank ids or ids over 512 characters are rejected; others become 64 lowercase hex characters
     * of SHA-256, usable in file names and aliases.
     */
    private fun accountHash(accountId: String): String {
        if (accountId.isBlank() || accountId.length > MAX_ACCOUNT_ID_LENGTH) {
            throw NativeOlmStorageException("The native Olm account namespace is invalid")
        }
        return MessageDigest.getInstance("SHA-256").digest(accountId.toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    private fun alias(accountHash: String) = "orizo-olm-state-v2-$accountHash"

    private fun aad(accountHash: String) =
        "orizo-olm-state-v2:$packageName:$FORMAT_VERSION:$accountHash".toByteArray(StandardCharsets.UTF_8)

    companion object {
        private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        private const val CIPHER_TRANSFORMATION = "AES/GCM/NoPadding"
        private const val DIRECTORY_NAME = "orizo_olm_v2"
        private const val MAGIC = 0x4F4F4C4D
        private const val FORMAT_VERSION = 2
        private const val NATIVE_STATE_KEY_BYTES = 32
        private const val GCM_TAG_BITS = 128
        private const val MAX_STATE_BYTES = 32 * 1024 * 1024
        private const val MAX_ACCOUNT_ID_LENGTH = 512

        // ATOMIC_MOVE needs source and destination on one file system; both files here share one
        // directory.
        fun replaceAtomically(temporary: File, destination: File) {
            Files.move(
                temporary.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        }

        // Only fsync failures are wrapped in IOException; an error from open propagates unchanged,
        // and once opened the descriptor is closed either way.
        fun fsyncDirectory(directory: File) {
            val descriptor = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
            try {
                Os.fsync(descriptor)
            } catch (exception: Exception) {
                throw IOException("Could not synchronize native Olm state directory", exception)
            } finally {
                Os.close(descriptor)
            }
        }
    }
}
