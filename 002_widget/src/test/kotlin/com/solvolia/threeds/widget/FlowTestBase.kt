package com.solvolia.threeds.widget

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.os.Looper
import com.example.merchant.MerchantEndpoint
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solvolia.nudetect.Error
import com.solvolia.nudetect.IConsumer
import com.solvolia.nudetect.WidgetOutcomeMessage
import com.solvolia.threeds.core.EMVDirectoryServer
import com.solvolia.threeds.core.EMVUiCustomization
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/** The stand-in endpoint on 127.0.0.1, an activity, and callbacks that record the flow's outcome. */
abstract class FlowTestBase {
    protected lateinit var endpoint: MerchantEndpoint
    protected lateinit var activity: Activity
    /**
     * Filled by the transaction.error and challenge.completed consumers from callbacks(), and
     * polled by the await helpers; tests that run several flows in one method clear them between
     * runs so single() sees only the latest run.
     */
    protected val errors = mutableListOf<Error>()
    protected val outcomes = mutableListOf<WidgetOutcomeMessage>()

    @Before
    fun startEndpoint() {
        // sdkInstance is reached through the class, not through a widget, so it would otherwise
        // carry an SDK from one test into the next.
        ThreeDSWidget.sdkInstance = null
        // Port 0 lets the system pick a free port; url() reads the bound port back from the server
        // address.
        endpoint = MerchantEndpoint(0, DS).start()
        // setup() takes the activity through create, start and resume, so the SDK can show dialogs
        // on it.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun stopEndpoint() = endpoint.stop()

    /** Callbacks as an app sets them; a non-null amount is added to every request body. */
    protected fun callbacks(amount: Any? = 5000) = ThreeDSCallbacks().apply {
        transaction.error = IConsumer { errors += it }
        challenge.completed = IConsumer { outcomes += it }
        if (amount != null) httpConnection.before = IConsumer { it.bodyMap["purchaseAmount"] = amount }
    }

    /**
     * The single DsConfig entry uses DS, the identifier the endpoint returns from INIT. HEADER
     * becomes the challenge dialog's title, which a test checks. more runs on the builder after
     * these settings, so it can add to them or override them.
     */
    protected fun config(cbs: ThreeDSCallbacks, url: String = endpoint.url(), more: Configuration.Builder.() -> Unit = {}) =
        Configuration.Builder()
            .setCallbacks(cbs)
            .setConfig(DsConfig(listOf(EMVDirectoryServer(DS, "public-key", "ca-cert"))))
            .setUiCustomization(EMVUiCustomization().apply { toolbar().headerText = HEADER })
            .apply(more)
            .build(url, activity)

    /** Runs the main looper, and its clock, until [done] holds. */
    protected fun await(done: () -> Boolean) {
        // 400 rounds of 100 ms give the flow up to 40 s of looper time. The short real sleep lets
        // the endpoint's server threads answer between rounds.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(10)
        }
        fail("the flow did not finish; errors: ${errors.map { it.errorDetail }}")
    }

    protected fun awaitOutcome() = await { outcomes.isNotEmpty() || errors.isNotEmpty() }

    /** The challenge dialog, once the SDK shows it. */
    protected fun awaitChallenge(): AlertDialog {
        await { challengeDialog() != null || errors.isNotEmpty() }
        // JUnit's fail is declared void, so the cast only gives the elvis branch a type; fail
        // throws before the cast is reached.
        return challengeDialog() ?: fail("no challenge: ${errors.map { it.errorDetail }}") as Nothing
    }

    /**
     * ProgressDialog is a subclass of AlertDialog, so the latest dialog may be the progress dialog
     * and must be skipped. isShowing also drops a challenge dialog that has already been
     * dismissed.
     */
    private fun challengeDialog() =
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.takeIf { it !is ProgressDialog && it.isShowing }

    /** What an app's own backend call does: one form POST to the endpoint, the JSON reply decoded. */
    protected fun post(action: String, data: Map<String, Any?>): Map<String, Any> {
        val connection = URL(endpoint.url()).openConnection() as HttpURLConnection
        connection.doOutput = true
        // data is URL-encoded so that any & or = in the JSON cannot split the form, which the
        // endpoint splits on & and then on the first =.
        val form = "action=$action&data=" + URLEncoder.encode(Gson().toJson(data), "UTF-8")
        connection.outputStream.use { it.write(form.toByteArray()) }
        // For a 400 reply, HttpURLConnection throws an IOException from inputStream, so an
        // endpoint error fails the caller instead of being decoded.
        return Gson().fromJson(connection.inputStream.reader().readText(), object : TypeToken<Map<String, Any>>() {}.type)
    }

    companion object {
        const val DS = "A000000003"
        const val HEADER = "Secure checkout"
    }
}
