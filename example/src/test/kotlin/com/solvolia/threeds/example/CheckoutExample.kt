/*
 * Runs one checkout through ThreeDSWidget.start(), with the endpoint, amount and button taken from
 * system properties, and prints each stage from the callbacks. With no endpoint property, it
 * starts a local endpoint for DS A000000003 and stops it at the end. A loop advances the main
 * looper and presses submit or cancel whenever a challenge dialog shows. It stops once
 * challenge.completed or transaction.error sets result, and prints that result.
 */
package com.solvolia.threeds.example

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.Looper
import com.example.merchant.MerchantEndpoint
import com.solvolia.nudetect.Error
import com.solvolia.nudetect.IConsumer
import com.solvolia.threeds.core.EMVDirectoryServer
import com.solvolia.threeds.core.EMVUiCustomization
import com.solvolia.threeds.widget.Configuration
import com.solvolia.threeds.widget.DsConfig
import com.solvolia.threeds.widget.ThreeDSCallbacks
import com.solvolia.threeds.widget.ThreeDSWidget
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/**
 * A checkout as a merchant app runs it, hosted by Robolectric; not a test. See the README:
 * -Dendpoint= (default: the stand-in endpoint), -Damount= (minor units), -Daction=submit|cancel.
 */
@RunWith(RobolectricTestRunner::class)
class CheckoutExample {

    @Test
    fun checkout() {
        val ds = "A000000003"
        // The local endpoint is started only when no endpoint property is given, and is stopped at
        // the end.
        val standIn = if (System.getProperty("endpoint") == null) MerchantEndpoint(0, ds).start() else null
        val endpoint = System.getProperty("endpoint") ?: standIn!!.url()
        // A non-numeric amount throws here, before anything starts. With the local endpoint, the
        // default 5000 is frictionless, and any amount above 10000 gets a challenge.
        val amount = System.getProperty("amount", "5000").toLong()
        // Any value other than "cancel" submits.
        val cancel = System.getProperty("action", "submit") == "cancel"
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var result: String? = null

        val callbacks = ThreeDSCallbacks().apply {
            initSdk.initialized = object : ThreeDSCallbacks.Completion {
                override fun onComplete() = println("1. 3DS SDK initialized")
                override fun onError(e: Error?) = println("1. 3DS SDK failed: ${e?.errorDetail}")
            }
            supportedVersions.after = IConsumer { println("2. directory server ${it.dsIdentifier}") }
            authenticate.before = IConsumer { println("3. authentication request, SDK transaction ${it.sdkTransactionID}") }
            authenticate.after = IConsumer { println("3. authentication response, transStatus ${it.transStatus}") }
            // Adds the amount to each request's body.
            httpConnection.before = IConsumer { it.bodyMap["purchaseAmount"] = amount }
            challenge.completed = IConsumer { result = "outcome: transStatus ${it.transStatus}" }
            transaction.error = IConsumer { result = "error: ${it.errorDescription}: ${it.errorDetail}" }
        }
        val config = Configuration.Builder()
            .setCallbacks(callbacks)
            .setConfig(DsConfig(listOf(EMVDirectoryServer(ds, "ds-public-key", "ds-ca-cert"))))
            .setUiCustomization(EMVUiCustomization().apply { toolbar().headerText = "Example Shop checkout" })
            .build(endpoint, activity)

        println("Paying $amount to $endpoint")
        ThreeDSWidget(config).start()
        // 600 steps of 100 ms give 60 s of looper time, the minute named in the message printed
        // when no result comes.
        for (step in 1..600) {
            if (result != null) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
            if (dialog != null && dialog !is ProgressDialog && dialog.isShowing) {
                println("4. challenge screen \"${shadowOf(dialog).title}\", pressing ${if (cancel) "cancel" else "submit"}")
                dialog.getButton(if (cancel) AlertDialog.BUTTON_NEGATIVE else AlertDialog.BUTTON_POSITIVE).performClick()
            }
            // A short real pause lets the endpoint's server threads answer between steps.
            Thread.sleep(20)
        }
        println(result ?: "no result within a minute")
        standIn?.stop()
    }
}
