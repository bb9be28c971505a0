/*
 * Bridges the PortSIP SDK's callback interface to the module's event channel. Every callback
 * prints one line to standard output. Eight of them (registration success and failure, and invite
 * incoming, trying, answered, failure, connected and closed) also pass a map to sendEvent on the
 * PortSipModule given at construction. Event names equal the callback names, and map keys equal
 * the parameter names. The class keeps no state beyond that module reference, so events reach the
 * module in whatever order the SDK calls the callbacks.
 */
package com.dravevo.expo.modules.port.sip

import com.portsip.OnPortSIPEvent
import com.portsip.PortSipEnumDefine

/**
 * sendEvent is called directly inside each callback, on the same thread that invoked it, with no
 * queuing or thread switch in between.
 */
class PortSipEventListener(private val portSipModule: PortSipModule) : OnPortSIPEvent {
    override fun onRegisterSuccess(statusText: String?, statusCode: Int, sipMessage: String?) {
        println("Port Sip event fired onRegisterSuccess")
        // Nullable arguments are put into the map as null values rather than left out, so a
        // listener always finds all three keys; statusCode goes through as the int the SDK passed.
        portSipModule.sendEvent("onRegisterSuccess", mapOf(
            "statusText" to statusText,
            "statusCode" to statusCode,
            "sipMessage" to sipMessage
        ))
    }
    override fun onRegisterFailure(statusText: String?, statusCode: Int, sipMessage: String?) {
        println("Port Sip event fired onRegisterFailure")
        // The payload has the same three keys as onRegisterSuccess, so one reader can handle both
        // events; only the event name tells them apart.
        portSipModule.sendEvent("onRegisterFailure", mapOf(
            "statusText" to statusText,
            "statusCode" to statusCode,
            "sipMessage" to sipMessage
        ))
    }
    override fun onInviteIncoming(sessionId: Long, callerName: String?, callerNumber: String?, calleeName: String?, calleeNumber: String?, callId: String?, localIp: String?, hasAudio: Boolean, hasVideo: Boolean, sipMessage: String?) {
        println("Port Sip event fired onInviteIncoming for sessionId $sessionId")
        // All ten arguments are forwarded. Because the later invite events also carry a sessionId
        // key, a listener can use this value to match those events to this call.
        portSipModule.sendEvent("onInviteIncoming", mapOf(
          "sessionId" to sessionId,
          "callerName" to callerName,
          "callerNumber" to callerNumber,
          "calleeName" to calleeName,
          "calleeNumber" to calleeNumber,
          "callId" to callId,
          "localIp" to localIp,
          "hasAudio" to hasAudio,
          "hasVideo" to hasVideo,
          "sipMessage" to sipMessage
        ))
    }
    override fun onInviteTrying(sessionId: Long) {
        println("Port Sip event fired onInviteTrying for sessionId $sessionId")
        // Only sessionId is forwarded, since the callback receives nothing else.
        portSipModule.sendEvent("onInviteTrying", mapOf("sessionId" to sessionId))
    }
    override fun onInviteSessionProgress(sessionId: Long, callerName: String?, callerNumber: String?, hasAudio: Boolean, hasVideo: Boolean, hasSdp: Boolean, sipMessage: String?) {
        // Logged only; no event reaches the module, so callerName, callerNumber, the media flags,
        // hasSdp and sipMessage are discarded here.
        println("Port Sip event fired onInviteSessionProgress for sessionId $sessionId")
    }
    override fun onInviteRinging(sessionId: Long, statusText: String?, statusCode: Int, sipMessage: String?) {
        // Logged only; statusText, statusCode and sipMessage never reach the module, so no
        // onInviteRinging event is sent.
        println("Port Sip event fired onInviteRinging for sessionId $sessionId")
    }
    override fun onInviteAnswered(sessionId: Long, callerName: String?, callerNumber: String?, calleeName: String?, calleeNumber: String?, callId: String?, localIp: String?, hasAudio: Boolean, hasVideo: Boolean, sipMessage: String?) {
        println("Port Sip event fired onInviteAnswered for sessionId $sessionId")
        // Uses the same ten keys as onInviteIncoming, so one parser can read both payloads.
        portSipModule.sendEvent("onInviteAnswered", mapOf(
          "sessionId" to sessionId,
          "callerName" to callerName,
          "callerNumber" to callerNumber,
          "calleeName" to calleeName,
          "calleeNumber" to calleeNumber,
          "callId" to callId,
          "localIp" to localIp,
          "hasAudio" to hasAudio,
          "hasVideo" to hasVideo,
          "sipMessage" to sipMessage
        ))
    }
    override fun onInviteFailure(sessionId: Long, callerName: String?, callerNumber: String?, calleeName: String?, calleeNumber: String?, reason: String?, statusCode: Int, message: String?) {
        println("Port Sip event fired onInviteFailure for sessionId $sessionId")
        // Unlike the answered payload, this map leaves out callerName, callerNumber, calleeName
        // and calleeNumber; only sessionId, reason, statusCode and message are sent.
        portSipModule.sendEvent("onInviteFailure", mapOf(
          "sessionId" to sessionId,
          "reason" to reason,
          "statusCode" to statusCode,
          "message" to message
        ))
    }
    override fun onInviteUpdated(sessionId: Long, callerName: String?, callerNumber: String?, calleeName: String?, hasAudio: Boolean, hasVideo: Boolean, hasVideo2: Boolean, sipMessage: String?) {
        // Logged only; the media flags, including hasVideo2, are dropped.
        println("Port Sip event fired onInviteUpdated for sessionId $sessionId")
    }
    override fun onInviteConnected(sessionId: Long) {
        println("Port Sip event fired onInviteConnected for sessionId $sessionId")
        // Carries sessionId alone, the same shape as onInviteTrying.
        portSipModule.sendEvent("onInviteConnected", mapOf("sessionId" to sessionId))
    }
    override fun onInviteBeginingForward(sessionId: String?) {
        // Here sessionId is a nullable String rather than a Long, so the string template prints
        // "null" when it is absent.
        println("Port Sip event fired onInviteBeginingForward for sessionId $sessionId")
    }
    override fun onInviteClosed(sessionId: Long, sipMessage: String?) {
        println("Port Sip event fired onInviteClosed for sessionId $sessionId")
        // sipMessage may be null and is still put under its key, matching the null handling of the
        // other payloads.
        portSipModule.sendEvent("onInviteClosed", mapOf(
            "sessionId" to sessionId,
            "sipMessage" to sipMessage
        ))
    }
    override fun onDialogStateUpdated(sessionId: String?, dialogState: String?, remoteUri: String?, localUri: String?) {
        // Logged only; dialogState, remoteUri and localUri are not forwarded.
        println("Port Sip event fired onDialogStateUpdated for sessionId $sessionId")
    }
    override fun onRemoteHold(sessionId: Long) {
        // Hold and unhold from the remote side are logged here and in onRemoteUnHold, but they
        // produce no module event.
        println("Port Sip event fired onRemoteHold for sessionId $sessionId")
    }
    override fun onRemoteUnHold(sessionId: Long, callerName: String?, callerNumber: String?, hasAudio: Boolean, hasVideo: Boolean) {
        println("Port Sip event fired onRemoteUnHold for sessionId $sessionId")
    }
    override fun onReceivedRefer(sessionId: Long, referId: Long, referTo: String?, referFrom: String?, sipMessage: String?) {
        // Refer and transfer callbacks from here through onACTVTransferFailure only log, so
        // referTo, referFrom, reason and code are discarded.
        println("Port Sip event fired onReceivedRefer for sessionId $sessionId")
    }
    override fun onReferAccepted(sessionId: Long) {
        println("Port Sip event fired onReferAccepted for sessionId $sessionId")
    }
    override fun onReferRejected(sessionId: Long, reason: String?, code: Int) {
        println("Port Sip event fired onReferRejected for sessionId $sessionId")
    }
    override fun onTransferTrying(sessionId: Long) {
        println("Port Sip event fired onTransferTrying for sessionId $sessionId")
    }
    override fun onTransferRinging(sessionId: Long) {
        println("Port Sip event fired onTransferRinging for sessionId $sessionId")
    }
    override fun onACTVTransferSuccess(sessionId: Long) {
        println("Port Sip event fired onACTVTransferSuccess for sessionId $sessionId")
    }
    override fun onACTVTransferFailure(sessionId: Long, reason: String?, code: Int) {
        println("Port Sip event fired onACTVTransferFailure for sessionId $sessionId")
    }
    override fun onReceivedSignaling(sessionId: Long, message: String?) {
        // Both signaling callbacks ignore the message text and log only the session id.
        println("Port Sip event fired onReceivedSignaling for sessionId $sessionId")
    }
    override fun onSendingSignaling(sessionId: Long, message: String?) {
        println("Port Sip event fired onSendingSignaling for sessionId $sessionId")
    }
    override fun onWaitingVoiceMessage(sessionId: String?, info1: Int, info2: Int, info3: Int, info4: Int) {
        // Only sessionId is printed; info1 to info4 are not logged or forwarded.
        println("Port Sip event fired onWaitingVoiceMessage for sessionId $sessionId")
    }
    override fun onWaitingFaxMessage(sessionId: String?, newMessageCount: Int, oldMessageCount: Int, persons: Int, info: Int) {
        println("Port Sip event fired onWaitingFaxMessage for sessionId $sessionId")
    }
    override fun onRecvDtmfTone(sessionId: Long, tone: Int) {
        // The tone value is not included in the log line and is not forwarded.
        println("Port Sip event fired onRecvDtmfTone for sessionId $sessionId")
    }
    override fun onRecvOptions(sessionId: String?) {
        println("Port Sip event fired onRecvOptions for sessionId $sessionId")
    }
    override fun onRecvInfo(sessionId: String?) {
        println("Port Sip event fired onRecvInfo for sessionId $sessionId")
    }
    override fun onRecvNotifyOfSubscription(sessionId: Long, someAttr1: String?, someAttr2: ByteArray? , someAttr3: Int) {
        // Subscription, presence and message callbacks from here through onSubscriptionTerminated
        // print only their first argument; the remaining someAttr arguments, byte arrays included,
        // are ignored.
        println("Port Sip event fired onRecvNotifyOfSubscription for sessionId $sessionId")
    }
    override fun onPresenceRecvSubscribe(sessionId: Long, someAttr1: String?, someAttr2: String?, someAttr3: String?) {
        println("Port Sip event fired onPresenceRecvSubscribe for sessionId $sessionId")
    }
    override fun onPresenceOnline(sessionId: String?, someAttr1: String?, someAttr2: String?) {
        println("Port Sip event fired onPresenceOnline for sessionId $sessionId")
    }
    override fun onPresenceOffline(sessionId: String?, someAttr: String?) {
        println("Port Sip event fired onPresenceOffline for sessionId $sessionId")
    }
    override fun onRecvMessage(sessionId: Long, someAttr1: String?, someAttr2: String?, someAttr3: ByteArray? , someAttr4: Int) {
        println("Port Sip event fired onRecvMessage for sessionId $sessionId")
    }
    override fun onRecvOutOfDialogMessage(sessionId: String?, someAttr1: String?, someAttr2: String?, someAttr3: String?, someAttr4: String?, someAttr5: String?, someAttr6: ByteArray? , someAttr7: Int, someAttr8: String?) {
        // sessionId is a nullable String here, while the in-dialog message callbacks receive a
        // Long.
        println("Port Sip event fired onRecvOutOfDialogMessage for sessionId $sessionId")
    }
    override fun onSendMessageSuccess(sessionId: Long, someAttr1: Long, someAttr2: String?) {
        println("Port Sip event fired onSendMessageSuccess for sessionId $sessionId")
    }
    override fun onSendMessageFailure(sessionId: Long, someAttr1: Long, someAttr2: String?, someAttr3: Int, someAttr4: String?) {
        println("Port Sip event fired onSendMessageFailure for sessionId $sessionId")
    }
    override fun onSendOutOfDialogMessageSuccess(sessionId: Long, someAttr1: String?, someAttr2: String?, someAttr3: String?, someAttr4: String?, someAttr5: String?) {
        println("Port Sip event fired onSendOutOfDialogMessageSuccess for sessionId $sessionId")
    }
    override fun onSendOutOfDialogMessageFailure(sessionId: Long, someAttr1: String?, someAttr2: String?, someAttr3: String?, someAttr4: String?, someAttr5: String?, someAttr6: Int, someAttr7: String?) {
        println("Port Sip event fired onSendOutOfDialogMessageFailure for sessionId $sessionId")
    }
    override fun onSubscriptionFailure(sessionId: Long, someAttr: Int) {
        println("Port Sip event fired onSubscriptionFailure for sessionId $sessionId")
    }
    override fun onSubscriptionTerminated(sessionId: Long) {
        println("Port Sip event fired onSubscriptionTerminated for sessionId $sessionId")
    }
    override fun onPlayFileFinished(sessionId: Long, someAttr: String?) {
        // Logged only; someAttr is not printed.
        println("Port Sip event fired onPlayFileFinished for sessionId $sessionId")
    }
    override fun onStatistics(sessionId: Long, someAttr: String?) {
        // Logged only; the someAttr string is not printed or forwarded.
        println("Port Sip event fired onStatistics for sessionId $sessionId")
    }
    override fun onAudioDeviceChanged(
        audioDevice: PortSipEnumDefine.AudioDevice?,
        audioDevices: Set<PortSipEnumDefine.AudioDevice>?
    ) {
        // Interpolates audioDevice through its string form, and null prints as "null";
        // audioDevices is not used.
        println("Port Sip event fired onAudioDeviceChanged for sessionId $audioDevice")
    }
    override fun onRTPPacketCallback(
        sessionId: Long,
        someAttr1: Int,
        someAttr2: Int,
        someAttr3: ByteArray?,
        someAttr4: Int
    ) {
        // Prints one line on every call and ignores the int and byte array arguments.
        println("Port Sip event fired onRTPPacketCallback for sessionId $sessionId")
    }
    override fun onAudioRawCallback(
        sessionId: Long,
        someAttr1: Int,
        someAttr2: ByteArray?,
        someAttr3: Int,
        someAttr4: Int
    ) {
        // Like the RTP callback, it prints one line per call and never reads the byte array.
        println("Port Sip event fired onAudioRawCallback for sessionId $sessionId")
    }
    override fun onVideoRawCallback(
        sessionId: Long,
        someAttr1: Int,
        someAttr2: Int,
        someAttr3: Int,
        someAttr4: ByteArray?,
        someAttr5: Int
    ) {
        // Prints a line on each call and leaves all size, format and data arguments unused.
        println("Port Sip event fired onVideoRawCallback for sessionId $sessionId")
    }
}
