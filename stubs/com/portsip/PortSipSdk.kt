// Stand-in for the PortSIP VoIP SDK, which no registry serves: a small working replacement written
// from this module's calls. Its SIP signalling is real, done over UDP by JAIN-SIP; its licence check
// always refuses; the audio device is a plain stand-in and no media is sent.
package com.portsip

import android.content.Context
import gov.nist.javax.sip.SipStackExt
import gov.nist.javax.sip.SipStackImpl
import gov.nist.javax.sip.address.AddressFactoryImpl
import gov.nist.javax.sip.header.HeaderFactoryImpl
import gov.nist.javax.sip.message.MessageFactoryImpl
import gov.nist.javax.sip.clientauthutils.AccountManager
import gov.nist.javax.sip.clientauthutils.UserCredentials
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.sip.ClientTransaction
import javax.sip.Dialog
import javax.sip.DialogTerminatedEvent
import javax.sip.IOExceptionEvent
import javax.sip.RequestEvent
import javax.sip.ResponseEvent
import javax.sip.ServerTransaction
import javax.sip.SipListener
import javax.sip.SipProvider
import javax.sip.SipStack
import javax.sip.TimeoutEvent
import javax.sip.TransactionTerminatedEvent
import javax.sip.address.SipURI
import javax.sip.header.AuthorizationHeader
import javax.sip.header.CSeqHeader
import javax.sip.header.CallIdHeader
import javax.sip.header.FromHeader
import javax.sip.header.HeaderAddress
import javax.sip.header.ProxyAuthorizationHeader
import javax.sip.header.ToHeader
import javax.sip.message.Message
import javax.sip.message.Request
import javax.sip.message.Response

class PortSipSdk(private val context: Context) : SipListener {
    private class Account(
        val userName: String, val displayName: String, val authName: String, val password: String,
        val domain: String, val server: String, val port: Int
    ) {
        val callId = UUID.randomUUID().toString()
        var cseq = 0L
    }

    /** A call: tx is the INVITE's transaction, a client one when the call is outgoing. */
    private class Session(val id: Long, val callId: String, val tx: Any, var dialog: Dialog?) {
        val outgoing = tx is ClientTransaction
        var answered = false
        val toTag = UUID.randomUUID().toString().take(8)
    }

    // Made directly rather than through SipFactory, which loads them in its own class loader.
    private val headers = HeaderFactoryImpl()
    private val messages = MessageFactoryImpl()
    private val addresses = AddressFactoryImpl()
    private var listener: OnPortSIPEvent? = null
    private lateinit var stack: SipStack
    private lateinit var provider: SipProvider
    private var localIp = ""
    private var localPort = 0
    private var agent = ""
    private var account: Account? = null
    private var registeredExpires = 0
    private val sessions = ConcurrentHashMap<Long, Session>()
    private val lastSessionId = AtomicLong()
    private val audioCodecs = mutableListOf(0, 8) // PCMU and PCMA until the codecs are set
    private var audioDevice = PortSipEnumDefine.AudioDevice.EARPIECE
    private var audioSamples = 20 to 60
    private var use3GppTags = false

    fun setOnPortSIPEvent(listener: OnPortSIPEvent) {
        this.listener = listener
    }

    /**
     * transport, the device layers, the TLS settings, dnsServers and maxLogLines are ignored here;
     * the PortSIP SDK applies them.
     */
    fun initialize(
        transport: Int, localIp: String, localPort: Int, logLevel: Int, logFolder: String, maxLogLines: Int,
        agent: String, audioDeviceLayer: Int, videoDeviceLayer: Int, tlsCertificatesRootPath: String,
        tlsCipherList: String, verifyTlsCertificate: Boolean, dnsServers: String
    ): Int {
        this.localIp = localIp
        this.localPort = localPort
        this.agent = agent
        val properties = Properties().apply {
            setProperty("javax.sip.STACK_NAME", "PortSipSdk-${System.identityHashCode(this@PortSipSdk)}")
            setProperty("gov.nist.javax.sip.TRACE_LEVEL", if (logLevel > 0) "DEBUG" else "OFF")
            setProperty("gov.nist.javax.sip.SERVER_LOG", "$logFolder/portsip-$localPort.log")
            setProperty("gov.nist.javax.sip.DEBUG_LOG", "$logFolder/portsip-$localPort-debug.log")
        }
        return try {
            stack = SipStackImpl(properties)
            // Only a UDP listening point is made, whatever transport is passed, unlike the PortSIP
            // SDK, which listens on the transport requested.
            provider = stack.createSipProvider(stack.createListeningPoint(localIp, localPort, "udp"))
            provider.addSipListener(this)
            0
        } catch (e: Exception) {
            println("PortSipSdk can't start on $localIp:$localPort: $e")
            if (::stack.isInitialized) stack.stop()
            -60001
        }
    }

    /** The licence check refuses every key: -60086 is the code for a wrong one. */
    fun setLicenseKey(key: String) = -60086

    fun clearAudioCodec() = audioCodecs.clear()

    fun addAudioCodec(codec: Int) = audioCodecs.add(codec)

    fun setAudioDevice(device: PortSipEnumDefine.AudioDevice) {
        audioDevice = device
    }

    fun setAudioSamples(ptime: Int, maxPtime: Int) {
        audioSamples = ptime to maxPtime
    }

    /** Offers no video: the stand-in has no video codecs to clear. */
    fun clearVideoCodec() {}

    fun enable3GppTags(enable: Boolean) {
        use3GppTags = enable
    }

    /**
     * stunServer, stunPort, outboundServer and outboundPort are ignored, and requests are routed
     * to sipServer only; the PortSIP SDK uses the STUN and outbound proxy settings when given.
     */
    fun setUser(
        userName: String, displayName: String, authName: String, password: String, userDomain: String,
        sipServer: String, sipPort: Int, stunServer: String, stunPort: Int, outboundServer: String, outboundPort: Int
    ): Int {
        if (userName.isEmpty() || sipServer.isEmpty() || sipPort !in 1..65535) return -60098
        account = Account(userName, displayName, authName.ifEmpty { userName }, password,
            userDomain.ifEmpty { sipServer }, sipServer, sipPort)
        return 0
    }

    /**
     * retryTimes is ignored, so a failed registration is never retried here, whereas the PortSIP
     * SDK retries up to that many times.
     */
    fun registerServer(retryTimes: Int, expires: Int): Int {
        val account = account ?: return -60098
        registeredExpires = expires
        register(account, expires)
        return 0
    }

    /** Registers again with expires, or with the last expires when it is 0. */
    fun refreshRegistration(expires: Int): Int {
        val account = account ?: return -60098
        if (registeredExpires == 0) return -60098
        if (expires > 0) registeredExpires = expires
        register(account, registeredExpires)
        return 0
    }

    fun removeUser() {
        val account = account ?: return
        if (registeredExpires > 0) register(account, 0)
        registeredExpires = 0
        this.account = null
    }

    /**
     * videoCall is ignored and no video is offered, unlike the PortSIP SDK, which adds video to
     * the call when it is true.
     */
    fun call(callee: String, sendSdp: Boolean, videoCall: Boolean): Long {
        val account = account ?: return -60098
        if (callee.isEmpty()) return -60098
        val uri = addresses.createSipURI(callee, account.domain)
        val invite = request(Request.INVITE, uri, account, provider.newCallId.callId, 1)
        if (sendSdp) invite.setContent(sdp(), headers.createContentTypeHeader("application", "sdp"))
        val tx = provider.getNewClientTransaction(invite)
        val session = Session(lastSessionId.incrementAndGet(), invite.callId(), tx, tx.dialog)
        tx.applicationData = session
        sessions[session.id] = session
        tx.sendRequest()
        return session.id
    }

    fun answerCall(sessionId: Long, videoCall: Boolean): Int {
        val session = ringing(sessionId) ?: return -60099
        session.answered = true
        reply(session, Response.OK, sdp())
        return 0
    }

    fun rejectCall(sessionId: Long, code: Int): Int {
        val session = ringing(sessionId) ?: return -60099
        sessions.remove(sessionId)
        reply(session, code)
        return 0
    }

    /** BYE for a call that was answered, CANCEL for an outgoing one that wasn't, else a decline. */
    fun hangUp(sessionId: Long): Int {
        val session = sessions.remove(sessionId) ?: return -60099
        when {
            session.answered -> session.dialog!!.let { it.sendRequest(provider.getNewClientTransaction(it.createRequest(Request.BYE))) }
            session.outgoing -> provider.getNewClientTransaction((session.tx as ClientTransaction).createCancel()).sendRequest()
            else -> reply(session, Response.DECLINE)
        }
        return 0
    }

    override fun processRequest(event: RequestEvent) {
        val request = event.request
        val session = sessions.values.find { it.callId == request.callId() }
        when (request.method) {
            Request.INVITE -> if (session == null) incoming(event)
            Request.ACK -> if (session != null && !session.outgoing) listener?.onInviteConnected(session.id)
            Request.BYE, Request.CANCEL -> {
                (event.serverTransaction ?: provider.getNewServerTransaction(request))
                    .sendResponse(messages.createResponse(Response.OK, request))
                if (session == null) return
                sessions.remove(session.id)
                if (request.method == Request.CANCEL) reply(session, Response.REQUEST_TERMINATED)
                listener?.onInviteClosed(session.id, request.toString())
            }
        }
    }

    private fun incoming(event: RequestEvent) {
        val request = event.request
        val tx = event.serverTransaction ?: provider.getNewServerTransaction(request)
        val session = Session(lastSessionId.incrementAndGet(), request.callId(), tx, null)
        sessions[session.id] = session
        reply(session, Response.RINGING)
        session.dialog = tx.dialog
        val (caller, callee) = parties(request)
        val offer = request.body()
        listener?.onInviteIncoming(session.id, caller.displayName, caller.user(), callee.displayName, callee.user(),
            session.callId, localIp, "m=audio" in offer, "m=video" in offer, request.toString())
    }

    override fun processResponse(event: ResponseEvent) {
        val response = event.response
        val tx = event.clientTransaction ?: return
        val code = response.statusCode
        val cseq = response.getHeader(CSeqHeader.NAME) as CSeqHeader
        val method = cseq.method
        val account = tx.applicationData as? Account
        if (method == Request.REGISTER && account != null) {
            val authorized = tx.request.getHeader(AuthorizationHeader.NAME) != null ||
                tx.request.getHeader(ProxyAuthorizationHeader.NAME) != null
            if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED) && !authorized) {
                val helper = (stack as SipStackExt).getAuthenticationHelper(AccountManager { _, _ ->
                    object : UserCredentials {
                        override fun getUserName() = account.authName
                        override fun getPassword() = account.password
                        override fun getSipDomain() = account.domain
                    }
                }, headers)
                val retry = helper.handleChallenge(response, tx, provider, 5)
                retry.applicationData = account
                account.cseq = (retry.request.getHeader(CSeqHeader.NAME) as CSeqHeader).seqNumber
                retry.sendRequest()
            } else if (code >= 200 && tx.request.expires.expires > 0) {
                registered(code < 300, response.reasonPhrase, code, response.toString())
            }
            return
        }
        val session = tx.applicationData as? Session ?: return
        if (method != Request.INVITE || sessions[session.id] == null) return
        val (caller, callee) = parties(response)
        val answer = response.body()
        when {
            code == Response.TRYING -> listener?.onInviteTrying(session.id)
            code == Response.RINGING -> listener?.onInviteRinging(session.id, response.reasonPhrase, code, response.toString())
            code == Response.SESSION_PROGRESS -> listener?.onInviteSessionProgress(session.id, caller.displayName,
                caller.user(), "m=audio" in answer, "m=video" in answer, answer.isNotEmpty(), response.toString())
            code in 200..299 -> {
                val dialog = event.dialog ?: tx.dialog
                dialog.sendAck(dialog.createAck(cseq.seqNumber))
                session.dialog = dialog
                session.answered = true
                listener?.onInviteAnswered(session.id, caller.displayName, caller.user(), callee.displayName,
                    callee.user(), session.callId, localIp, "m=audio" in answer, "m=video" in answer, response.toString())
                listener?.onInviteConnected(session.id)
            }
            code >= 300 -> failed(session, response.reasonPhrase, code, response.toString(), response)
        }
    }

    override fun processTimeout(event: TimeoutEvent) {
        val tx = event.clientTransaction ?: return
        val account = tx.applicationData as? Account
        if (account != null && tx.request.expires.expires > 0) registered(false, "Request Timeout", Response.REQUEST_TIMEOUT, null)
        val session = tx.applicationData as? Session ?: return
        if (tx.request.method == Request.INVITE && sessions[session.id] != null) {
            failed(session, "Request Timeout", Response.REQUEST_TIMEOUT, null, tx.request)
        }
    }

    override fun processIOException(event: IOExceptionEvent) {}

    override fun processTransactionTerminated(event: TransactionTerminatedEvent) {}

    override fun processDialogTerminated(event: DialogTerminatedEvent) {}

    private fun registered(success: Boolean, reason: String?, code: Int, message: String?) {
        if (success) listener?.onRegisterSuccess(reason, code, message) else listener?.onRegisterFailure(reason, code, message)
    }

    private fun failed(session: Session, reason: String?, code: Int, message: String?, parties: Message) {
        sessions.remove(session.id)
        val (caller, callee) = parties(parties)
        listener?.onInviteFailure(session.id, caller.displayName, caller.user(), callee.displayName, callee.user(),
            reason, code, message)
    }

    private fun register(account: Account, expires: Int) {
        val request = request(Request.REGISTER, addresses.createSipURI(null, account.domain), account, account.callId, ++account.cseq)
        request.expires = headers.createExpiresHeader(expires)
        val tx = provider.getNewClientTransaction(request)
        tx.applicationData = account
        tx.sendRequest()
    }

    /** A request from the account, routed through its server; a REGISTER goes to the account's own address. */
    private fun request(method: String, uri: SipURI, account: Account, callId: String, cseq: Long): Request {
        val self = addresses.createAddress(account.displayName, addresses.createSipURI(account.userName, account.domain))
        val to = if (method == Request.REGISTER) self else addresses.createAddress(uri)
        val request = messages.createRequest(uri, method, headers.createCallIdHeader(callId),
            headers.createCSeqHeader(cseq, method), headers.createFromHeader(self, UUID.randomUUID().toString().take(8)),
            headers.createToHeader(to, null), listOf(headers.createViaHeader(localIp, localPort, "udp", null)),
            headers.createMaxForwardsHeader(70))
        val route = addresses.createSipURI(null, account.server).apply { port = account.port; setLrParam() }
        request.addHeader(headers.createRouteHeader(addresses.createAddress(route)))
        request.addHeader(contact(account.userName))
        request.addHeader(headers.createUserAgentHeader(listOf(agent)))
        return request
    }

    private fun contact(user: String?) =
        headers.createContactHeader(addresses.createAddress(addresses.createSipURI(user, localIp).apply { port = localPort }))

    /** Answers the incoming INVITE of session with code, under the to-tag of its dialog. */
    private fun reply(session: Session, code: Int, sdp: String? = null) {
        val tx = session.tx as ServerTransaction
        val response = messages.createResponse(code, tx.request)
        (response.getHeader(ToHeader.NAME) as ToHeader).tag = session.toTag
        response.addHeader(contact(account?.userName))
        if (sdp != null) response.setContent(sdp, headers.createContentTypeHeader("application", "sdp"))
        tx.sendResponse(response)
    }

    private fun sdp(): String {
        val id = System.currentTimeMillis()
        return "v=0\r\no=- $id $id IN IP4 $localIp\r\ns=-\r\nc=IN IP4 $localIp\r\nt=0 0\r\n" +
            "m=audio ${localPort + 2} RTP/AVP ${audioCodecs.joinToString(" ")}\r\na=ptime:${audioSamples.first}\r\n"
    }

    private fun ringing(sessionId: Long) = sessions[sessionId]?.takeIf { !it.outgoing && !it.answered }

    private fun Message.callId() = (getHeader(CallIdHeader.NAME) as CallIdHeader).callId

    private fun Message.body() = rawContent?.let { String(it) } ?: ""

    private fun parties(message: Message) =
        (message.getHeader(FromHeader.NAME) as HeaderAddress).address to (message.getHeader(ToHeader.NAME) as HeaderAddress).address

    private fun javax.sip.address.Address.user() = (uri as? SipURI)?.user
}
