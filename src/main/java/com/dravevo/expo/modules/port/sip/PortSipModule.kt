/*
 * Exposes a SIP calling SDK to JavaScript as an Expo module named PortSipModule, declaring the
 * events it can emit and one async function per SDK operation. Initialization is posted to the
 * main thread through a runnable that is given this module and the promise. The other functions
 * read the shared portSipSdk field and turn each SDK return code into a resolved or rejected
 * promise.
 */
package com.dravevo.expo.modules.port.sip

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.portsip.OnPortSIPEvent
import com.portsip.PortSipSdk
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData

class PortSipModule : Module() {
  /**
   * Because this is lateinit, any function below that runs before it is assigned throws
   * UninitializedPropertyAccessException instead of rejecting its promise.
   */
  lateinit var portSipSdk: PortSipSdk
  /**
   * Built once per module instance with a reference back to this module.
   */
  val portSipEventListener: OnPortSIPEvent = PortSipEventListener(this)

  fun getContext(): Context {
    // Throws IllegalArgumentException when the React context is null.
    return requireNotNull(appContext.reactContext)
  }

  override fun definition(): ModuleDefinitionData = ModuleDefinition {
    Name("PortSipModule")

    // Event names that this module may send to JavaScript.
    Events( "onRegisterSuccess",
            "onRegisterFailure", 
            "onInviteIncoming", 
            "onInviteTrying",
            "onInviteAnswered",
            "onInviteFailure",
            "onInviteConnected",
            "onInviteClosed")

    // The lambda only queues the runnable and returns, so the promise settles later, from the
    // runnable on the main thread.
    AsyncFunction("initializeSip") { licenseKey: String, portSipLogsDir: String,
                                     localSipServerIp: String, localSipServerPort: Int, promise: Promise ->
      Handler(Looper.getMainLooper()).post(
                PortSipInitRunnable(this@PortSipModule, promise, localSipServerIp, localSipServerPort, portSipLogsDir, licenseKey))
    }

    AsyncFunction("registerUser") { displayName: String, extension: Int, password: String,
                                    sipServer: String, sipPort: Int, promise: Promise ->
      portSipSdk.removeUser()

      // The numeric extension becomes the SIP user name, so 1001 becomes "1001".
      val userName: String = extension.toString()
      // Authentication name, domain, STUN and outbound settings are all passed as empty strings or
      // port 0.
      val authName: String = ""
      val userDomain: String = ""
      val stunServer: String = ""
      val stunPort = 0
      val outboundServer: String = ""
      val outboundPort = 0
      val ret = portSipSdk.setUser(userName, displayName, authName, password,
                                userDomain, sipServer, sipPort, stunServer, stunPort,
                                outboundServer, outboundPort)
      // A nonzero return code means failure and is included in the rejection message.
      if(ret != 0) {
        promise.reject("SET_USER_FAILED", "Unable to set user. Error code $ret", null)
      } else {
        promise.resolve(true)
      }
    }

    AsyncFunction("registerServer") { retryTime: Int, expires: Int, promise: Promise ->
      val ret = portSipSdk.registerServer(retryTime, expires)
      if(ret != 0) {
        promise.reject("REGISTER_SERVER_FAILED", "Unable to register to server. Error code $ret", null)
      } else {
        promise.resolve(true)
      }
    }

    AsyncFunction("refreshRegistration") { expires: Int, promise: Promise ->
      val ret = portSipSdk.refreshRegistration(expires)
      if(ret != 0) {
        promise.reject("REFRESH_REGISTER_FAILED", "Unable to refresh registration. Error code $ret", null)
      } else {
        promise.resolve(true)
      }
    }

    AsyncFunction("call") { extension: String, promise: Promise ->
      val sessionId = portSipSdk.call(extension, true, false)
      // A positive result is the new session id and is resolved. Zero or a negative code rejects,
      // so a return of -5 gives "Error code -5".
      if(sessionId <= 0) {
        promise.reject("CALL_METHOD_FAILED", "Unable to dial extension $extension. Error code $sessionId.", null)
      } else {
        promise.resolve(sessionId)
      }
    }

    // This function takes no promise, so it settles with the lambda's result, and no return code
    // is checked.
    AsyncFunction("removeUser") {
      println("Removing PortSip User")
      portSipSdk.removeUser()
    }
    
    AsyncFunction("answerCall") { sessionId: Long, promise: Promise ->
      println("Accepting call")
      val ret = portSipSdk.answerCall(sessionId, false)
      if(ret != 0) {
        promise.reject("ANSWER_CALL_FAILED", "Unable to answer incoming call with sessionId $sessionId. Error code $ret", null)
      } else {
        promise.resolve(true)
      }
    }

    AsyncFunction("rejectCall") { sessionId: Long, code: Int, promise: Promise ->
      println("Rejecting call")
      val ret = portSipSdk.rejectCall(sessionId, code)
      if(ret != 0) {
        promise.reject("REJECT_CALL_FAILED", "Unable to reject call with sessionId $sessionId. Error code $ret", null)
      } else {
        promise.resolve(true)
      }
    }

    AsyncFunction("hangUp") { sessionId: Long, promise: Promise ->
      println("Hanging up")
      val ret = portSipSdk.hangUp(sessionId)
      if (ret != 0) {
        promise.reject("HANGUP_FAILED", "Unable to hangup with sessionId $sessionId. Error code $ret", null)
      } else {
        promise.resolve(true)
      }
    }
  }
}
