package com.dravevo.expo.modules.port.sip

import com.portsip.PortSipEnumDefine
import com.portsip.PortSipSdk
import expo.modules.kotlin.Promise

/**
 * Runnable that sets up the PortSip SDK once and settles the promise exactly once on every path:
 * resolve(true) on success or when already set up, reject on init or license failure.
 */
class PortSipInitRunnable(
    private val module: PortSipModule,
    private val promise: Promise,
    private val localSipServerIp: String,
    private val localSipServerPort: Int,
    private val portSipLogsDir: String,
    private val licenseKey: String
) : Runnable {

    override fun run() {
        // portSipSdk is lateinit, so reading it throws until it has been assigned.
        // If the SDK is already initialized, we can resolve immediately.
        val isSdkInitialized = try {
            module.portSipSdk
            true
        } catch (e: UninitializedPropertyAccessException) {
            false
        }
        // A second run after a successful init resolves at once and never builds a second SDK
        // instance or re-registers the listener.
        if (isSdkInitialized) {
            promise.resolve(true)
            return
        }

        println("Initializing PortSip sdk")

        // Initialize the native SDK instance.
        val portSipSdk = PortSipSdk(module.getContext())
        // The listener is attached before initialize so events raised during setup still reach the
        // module.
        portSipSdk.setOnPortSIPEvent(module.portSipEventListener)
        val result = portSipSdk.initialize(
            0,
            localSipServerIp,
            localSipServerPort,
            4,
            portSipLogsDir,
            8,
            "PortSIP SDK for RN Android",
            0,
            0,
            "",
            "",
            false,
            ""
        )

        // Any nonzero result rejects and leaves portSipSdk unassigned, so a later run tries again.
        if (result != 0) {
            promise.reject("SDK_INIT_ERROR", "SDK init error with code from reject $result", null)
            return
        }
        module.portSipSdk = portSipSdk

        // Continue with the rest of the initialization logic
        val errorCode = module.portSipSdk.setLicenseKey(licenseKey)
        // Only these three license codes are checked; any other value, success included, falls
        // through and setup continues.
        if (errorCode == -60087) {
            // The trial code only logs; setup still completes and the promise resolves true.
            println("This trial version SDK just allows a short conversation - 2 to 3 minutes worth.")
        } else if (errorCode == -60086) {
            promise.reject("INVALID_LICENSE", "Wrong PortSip license key was detected.", null)
            return
        } else if (errorCode == -60091) {
            promise.reject("LICENSE_EXPIRED", "PortSip trial license has expired.", null)
            return
        }

        // Add all the supported codecs
        module.portSipSdk.clearAudioCodec()
        // Codecs are cleared first so repeated setup cannot leave stale entries; they are added in
        // this order after the clear.
        module.portSipSdk.addAudioCodec(105)
        module.portSipSdk.addAudioCodec(18)
        module.portSipSdk.addAudioCodec(0)
        module.portSipSdk.addAudioCodec(8)
        module.portSipSdk.addAudioCodec(101)

        // Set the default audio device EARPIECE
        module.portSipSdk.setAudioDevice(PortSipEnumDefine.AudioDevice.EARPIECE)
        // Audio device and sample settings run only after a license code that did not reject.
        module.portSipSdk.setAudioSamples(20, 60)

        // Don't support video
        module.portSipSdk.clearVideoCodec()

        // Reached only after every reject path, so resolve(true) below is the single success exit.
        module.portSipSdk.enable3GppTags(false)

        promise.resolve(true)
    }
}
