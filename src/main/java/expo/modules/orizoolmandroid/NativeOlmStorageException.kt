/*
 * Signals invalid, unreadable or unauthenticated native Olm storage, with a message.
 */
package expo.modules.orizoolmandroid

class NativeOlmStorageException(message: String) : Exception(message)
