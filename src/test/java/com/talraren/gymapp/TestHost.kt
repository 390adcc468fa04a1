package com.talraren.gymapp

import android.app.Activity
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.modules.Module
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Makes a module as the Expo host does, with the application context and the given activity. */
fun host(module: Module, activity: Activity? = null) =
  ModuleHost(module, AppContext(RuntimeEnvironment.getApplication(), activity))

/** Waits for a function's result while running the main looper, as the app's main thread would. */
fun <T> Deferred<T>.awaitOnMain(timeoutMs: Long = 30_000): T {
  val deadline = System.currentTimeMillis() + timeoutMs
  while (!isCompleted) {
    shadowOf(Looper.getMainLooper()).idle()
    check(System.currentTimeMillis() < deadline) { "Timed out waiting for the function" }
    Thread.sleep(5)
  }
  return runBlocking { await() }
}

/** The error a function ended with. */
fun Deferred<*>.failureOnMain(): Throwable = runCatching { awaitOnMain() }.exceptionOrNull()
  ?: throw AssertionError("The function did not fail")
