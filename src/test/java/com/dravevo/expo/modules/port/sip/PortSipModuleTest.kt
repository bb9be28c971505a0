/*
 * Runs SIP scenarios through Phone objects, each holding a module whose events are queued rather
 * than sent to JavaScript. call() invokes a function from the definition map, drains the main
 * looper and blocks until the promise settles, while event() blocks on the queue for one named
 * event. Every phone first gets the expected INVALID_LICENSE rejection, and the tests then
 * register extensions, place, answer, reject, cancel and hang up calls, checking status codes and
 * session ids on both sides.
 */
package com.dravevo.expo.modules.port.sip

import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.AppContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

/**
 * Drives PortSipModule as the host does, by function name with a Promise, against Kamailio on
 * 127.0.0.1:5060 (kamailio/kamailio.cfg). Each test has its own local ports and extensions.
 */
@RunWith(RobolectricTestRunner::class)
class PortSipModuleTest {
  /** One app with the module loaded on a local SIP port, and the events that the module sent. */
  private class Phone(val port: Int) {
    /**
     * A blocking queue, so event() can wait for events that arrive after call() has returned.
     */
    val events = LinkedBlockingQueue<Pair<String, Map<String, Any?>>>()
    val module = PortSipModule().apply {
      appContext = AppContext(RuntimeEnvironment.getApplication()) { name, body -> events.add(name to body) }
    }
    private val functions = module.definition().functions

    /** Calls a function as JavaScript would: what it resolved, or "rejected: CODE". */
    fun call(name: String, vararg args: Any?): Any? {
      // Completed by either resolve or reject, and read with a 10 second limit so a promise that
      // never settles fails the test.
      val settled = CompletableFuture<Any?>()
      functions.getValue(name).call(args.toList(), object : Promise {
        override fun resolve(value: Any?) { settled.complete(value) }
        // Turning a rejection into a string lets tests compare it with assertEquals like any
        // resolved value; the message and cause are dropped.
        override fun reject(code: String, message: String?, cause: Throwable?) { settled.complete("rejected: $code") }
      })
      // Runs the tasks queued on Robolectric's main looper, so work the module posts there happens
      // before the wait.
      shadowOf(Looper.getMainLooper()).idle()
      return settled.get(10, SECONDS)
    }

    fun initialize() = call("initializeSip", "any key", "target", "127.0.0.1", port)

    fun event(name: String): Map<String, Any?> {
      while (true) {
        // Events with other names are discarded while waiting and can't be read later; each poll
        // waits up to 10 seconds.
        val (sent, body) = events.poll(10, SECONDS) ?: throw AssertionError("no $name event")
        if (sent == name) return body
      }
    }

    /**
     * Any password other than "portsip" makes the helper wait for onRegisterFailure instead of
     * onRegisterSuccess.
     */
    fun register(extension: Int, password: String = "portsip"): Map<String, Any?> {
      assertEquals(true, call("registerUser", "User $extension", extension, password, "127.0.0.1", 5060))
      assertEquals(true, call("registerServer", 0, 120))
      return event(if (password == "portsip") "onRegisterSuccess" else "onRegisterFailure")
    }
  }

  /** A phone set up as far as the licence check lets it. */
  private fun phone(port: Int) = Phone(port).also { assertEquals("rejected: INVALID_LICENSE", it.initialize()) }

  /** Two phones on port and port + 1, registered as the extensions port - 4000 and port - 3999. */
  private fun callerAndCallee(port: Int) = listOf(port, port + 1).map { phone(it).apply { register(it - 4000) } }

  @Test
  fun initializeSipRefusesTheLicenceThenResolvesAndFailsOnAPortInUseEachTime() {
    // This first phone keeps port 5081 bound, so the second Phone on the same port is expected to
    // fail SDK init on every attempt.
    val phone = phone(5081)
    // A second initialize on the same phone is expected to resolve true after the earlier licence
    // rejection.
    assertEquals(true, phone.initialize())
    val second = Phone(5081)
    assertEquals("rejected: SDK_INIT_ERROR", second.initialize())
    assertEquals("rejected: SDK_INIT_ERROR", second.initialize())
  }

  @Test
  fun registerUserSetsTheAccountOrRejectsAnEmptyServer() {
    val phone = phone(5083)
    assertEquals(true, phone.call("registerUser", "Alice", 1083, "portsip", "127.0.0.1", 5060))
    // Same account with an empty server, which PortSipSdk.setUser refuses.
    assertEquals("rejected: SET_USER_FAILED", phone.call("registerUser", "Alice", 1083, "portsip", "", 5060))
  }

  @Test
  fun registerServerReportsSuccessOrAWrongPassword() {
    assertEquals(200, phone(5085).register(1085)["statusCode"])
    assertEquals(401, phone(5086).register(1086, "wrong")["statusCode"])
  }

  @Test
  fun refreshRegistrationRegistersAgainOnlyAfterARegistration() {
    val phone = phone(5087)
    assertEquals(true, phone.call("registerUser", "Alice", 1087, "portsip", "127.0.0.1", 5060))
    // Before any registration there is nothing to refresh, so this call is expected to reject.
    assertEquals("rejected: REFRESH_REGISTER_FAILED", phone.call("refreshRegistration", 120))
    phone.register(1087)
    assertEquals(true, phone.call("refreshRegistration", 60))
    // Registering again sends a second onRegisterSuccess.
    assertEquals(200, phone.event("onRegisterSuccess")["statusCode"])
  }

  @Test
  fun callIsAnsweredAndHungUpWithEventsOnBothSides() {
    // Ports 5091 and 5092, registered as extensions 1091 and 1092.
    val (caller, callee) = callerAndCallee(5091)
    // Each side's events carry that side's own session id, so caller and callee ids are checked
    // separately.
    val id = caller.call("call", "1092") as Long
    caller.event("onInviteTrying")
    val incoming = callee.event("onInviteIncoming")
    assertEquals("1091", incoming["callerNumber"])
    assertEquals(true, callee.call("answerCall", incoming["sessionId"]))
    assertEquals(id, caller.event("onInviteAnswered")["sessionId"])
    // Both sides report connected: the caller on the 2xx response, the callee on the ACK.
    caller.event("onInviteConnected")
    callee.event("onInviteConnected")
    assertEquals(true, caller.call("hangUp", id))
    assertEquals(incoming["sessionId"], callee.event("onInviteClosed")["sessionId"])
    // The first hang-up removed the session, so a second one is expected to fail.
    assertEquals("rejected: HANGUP_FAILED", caller.call("hangUp", id))
  }

  @Test
  fun hangUpBeforeTheAnswerCancelsTheCall() {
    val (caller, callee) = callerAndCallee(5093)
    // Hanging up before an answer sends CANCEL, which the callee reports as onInviteClosed.
    val id = caller.call("call", "1094")
    val incoming = callee.event("onInviteIncoming")
    assertEquals(true, caller.call("hangUp", id))
    assertEquals(incoming["sessionId"], callee.event("onInviteClosed")["sessionId"])
  }

  @Test
  fun rejectCallSendsItsCodeToTheCaller() {
    val (caller, callee) = callerAndCallee(5095)
    val id = caller.call("call", "1096")
    val incoming = callee.event("onInviteIncoming")
    // 486 becomes the final response code, and the caller's failure event is expected to carry it.
    assertEquals(true, callee.call("rejectCall", incoming["sessionId"], 486))
    val failure = caller.event("onInviteFailure")
    assertEquals(id to 486, failure["sessionId"] to failure["statusCode"])
    // The rejected session is gone, so answering it afterwards is expected to fail.
    assertEquals("rejected: ANSWER_CALL_FAILED", callee.call("answerCall", incoming["sessionId"]))
  }

  @Test
  fun removeUserUnregistersTheExtension() {
    val (caller, callee) = callerAndCallee(5097)
    // A function whose body returns Unit resolves with null in the stub host.
    assertEquals(null, callee.call("removeUser"))
    Thread.sleep(1000) // the unregistration's round trip to the server
    caller.call("call", "1098")
    // With 1098 no longer registered, the server is expected to answer the INVITE with 404.
    assertEquals(404, caller.event("onInviteFailure")["statusCode"])
  }
}
