/*
 * Runs the automatic flow that ThreeDSWidget.start() drives against the local endpoint. It covers
 * a frictionless amount and a challenge amount, a preset DS identifier with a caller's connection
 * factory, a set of failures that each reach transaction.error, a challenge timeout, and tampered
 * signed content. It also checks cleanup and a later restart. Callbacks record into the base
 * class's lists, and each case waits on them with awaitOutcome or awaitChallenge. RecordingFactory
 * wraps real HTTP connections to log each request's action and can replace every reply body.
 */
package com.solvolia.threeds.widget

import android.app.AlertDialog
import android.app.ProgressDialog
import com.example.merchant.MerchantEndpoint
import com.solvolia.connectionfactory.HttpURLConnectionFactory
import com.solvolia.connectionfactory.INdsConnection
import com.solvolia.connectionfactory.INdsConnectionFactory
import com.solvolia.nudetect.AuthenticationResponse
import com.solvolia.nudetect.Error
import com.solvolia.nudetect.ErrorCode
import com.solvolia.nudetect.IConsumer
import com.solvolia.nudetect.TransactionStatus
import com.solvolia.nudetect.internal.StatusMsg
import com.solvolia.threeds.core.EMVSDKNotInitializedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.lang.ref.WeakReference
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ThreeDSWidgetTest : FlowTestBase() {

    @Test
    fun startRunsTheFrictionlessFlowThroughEveryStage() {
        val stages = mutableListOf<String>()
        val cbs = callbacks(5000).apply {
            initSdk.initialized = object : ThreeDSCallbacks.Completion {
                override fun onComplete() { stages += "initialized" }
                override fun onError(e: Error?) { stages += "init error" }
            }
            supportedVersions.after = IConsumer { stages += "ds " + it.dsIdentifier }
            authenticate.after = IConsumer<AuthenticationResponse> { stages += "ARes " + it.transStatus }
        }
        ThreeDSWidget(config(cbs)).start()
        awaitOutcome()

        // The stages follow the flow's order: SDK initialized, INIT reply naming the DS, then
        // ARes. 5000 is not above 10000, so the endpoint answers Y.
        assertEquals(listOf("initialized", "ds $DS", "ARes Y"), stages)
        // Even without a challenge, the flow ends through challenge.completed, with SUCCESS for an
        // ARes of Y.
        assertEquals(TransactionStatus.SUCCESS, outcomes.single().transStatus)
        // Exactly one progress dialog was shown during the flow, and it is dismissed by the end.
        assertFalse(ShadowDialog.getShownDialogs().single { it is ProgressDialog }.isShowing)
    }

    @Test
    fun aChallengeEndsWithTheFinalChallengeResponse() {
        for ((button, status) in listOf(AlertDialog.BUTTON_POSITIVE to TransactionStatus.SUCCESS,
                                        AlertDialog.BUTTON_NEGATIVE to TransactionStatus.NOT_AUTHENTICATED)) {
            // Only outcomes are cleared between passes; errors must stay empty across both.
            outcomes.clear()
            ThreeDSWidget(config(callbacks(25000))).start()
            val dialog = awaitChallenge()
            // The title comes from HEADER, set on the toolbar in config().
            assertEquals(HEADER, org.robolectric.Shadows.shadowOf(dialog).title)
            dialog.getButton(button).performClick()
            awaitOutcome()
            assertEquals(emptyList<Error>(), errors)
            assertEquals(status, outcomes.single().transStatus)
        }
    }

    @Test
    fun aDsIdentifierSkipsInitAndACallersFactoryCarriesEveryRequest() {
        val actions = mutableListOf<String>()
        var dsSeen: String? = null
        val cbs = callbacks(25000).apply { supportedVersions.after = IConsumer { dsSeen = it.dsIdentifier } }
        // With the DS identifier preset, no INIT is sent, which the recorded actions show.
        // supportedVersions.after still receives the preset identifier. The endpoint accepts the
        // AReq anyway, issuing the transaction ID itself when the request carries none.
        ThreeDSWidget(config(cbs) { setDsIdentifier(DS); setHttpFactory(RecordingFactory(actions)) }).start()
        awaitChallenge().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitOutcome()

        assertEquals(DS, dsSeen)
        assertEquals(listOf("CHALLENGE_REQUEST", "APP_FINAL_CHALLENGE_RESPONSE"), actions)
        assertEquals(TransactionStatus.SUCCESS, outcomes.single().transStatus)
    }

    @Test
    fun eachFailureReachesTransactionError() {
        // An endpoint whose INIT reply has no dsIdentifier, for the MISSING_DS_ID case.
        val noDsEndpoint = MerchantEndpoint(0, null).start()
        // Cases in order: an unparsable URL; an activity reference that is already empty; a body
        // replaced so the endpoint answers 400 with "data is not a JSON object", whose text
        // becomes the error detail; a factory whose replies are HTML, so decoding fails; a DS-less
        // INIT reply; and a preset identifier missing from DsConfig.
        val cases = listOf<Pair<() -> Configuration, String>>(
            { config(callbacks(), "not an endpoint") } to StatusMsg.INVALID_ENDPOINT.toString(),
            { Configuration(endpoint.url(), WeakReference(null), callbacks()) } to StatusMsg.ACTIVITY_NOT_FOUND.toString(),
            { config(callbacks().apply { httpConnection.before = IConsumer { it.encodedBody = "not json" } }) }
                to "data is not a JSON object",
            { config(callbacks()) { setHttpFactory(RecordingFactory(mutableListOf(), reply = "<html>")) } }
                to StatusMsg.JSON_DECODE_FAILURE.toString(),
            { config(callbacks(), noDsEndpoint.url()) } to StatusMsg.MISSING_DS_ID.toString(),
            { config(callbacks()) { setDsIdentifier("B000000000") } } to "Unknown directory server: B000000000",
        )
        for ((configuration, detail) in cases) {
            errors.clear()
            ThreeDSWidget(configuration()).start()
            awaitOutcome()
            assertEquals(detail, errors.single().errorDetail)
            // All of these failures share TRANSIENT_SYSTEM_FAILURE; only the detail tells them
            // apart.
            assertEquals(ErrorCode.TRANSIENT_SYSTEM_FAILURE, errors.single().errorCode)
        }
        noDsEndpoint.stop()

        errors.clear()
        // callbacks(null) leaves purchaseAmount out, so the endpoint returns error 201 with that
        // field as its detail. The widget reports this as REQUIRED_DATA_ELEMENT_MISSING and gives
        // no outcome.
        ThreeDSWidget(config(callbacks(null))).start()
        awaitOutcome()
        assertEquals(ErrorCode.REQUIRED_DATA_ELEMENT_MISSING, errors.single().errorCode)
        assertEquals("purchaseAmount", errors.single().errorDetail)
        assertTrue(outcomes.isEmpty())
    }

    @Test
    fun aChallengeThatTimesOutOrFailsTheProtocolReachesTransactionError() {
        ThreeDSWidget(config(callbacks(25000))).start()
        awaitChallenge()
        // Moves the looper clock 31 minutes with no button pressed, so the challenge's timeout
        // fires during this idle; the error is checked with no further wait.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(31))
        assertEquals(StatusMsg.CHALLENGE_TIMEOUT.toString(), errors.single().errorDetail)

        errors.clear()
        val cbs = callbacks(25000).apply {
            // Adding a pair to a map replaces any existing key, so the ARes's signed JWS becomes
            // "unsigned" and is rejected as INVALID_FORMAT for that field.
            httpConnection.after = IConsumer { it.decodedBody = it.decodedBody!! + ("acsSignedContent" to "unsigned") }
        }
        ThreeDSWidget(config(cbs)).start()
        awaitOutcome()
        assertEquals(ErrorCode.INVALID_FORMAT, errors.single().errorCode)
        assertEquals("acsSignedContent", errors.single().errorDetail)
    }

    @Test
    fun cleanupReleasesTheSdkAndALaterStartInitializesItAgain() {
        // sdkInstance was cleared in startEndpoint, so cleanup here has no SDK and must throw.
        try {
            ThreeDSWidget.cleanup(RuntimeEnvironment.getApplication())
            throw AssertionError("cleanup before any SDK must fail")
        } catch (expected: EMVSDKNotInitializedException) {
        }
        ThreeDSWidget(config(callbacks())).start()
        awaitOutcome()
        ThreeDSWidget.cleanup(RuntimeEnvironment.getApplication())
        // cleanup keeps the instance on ThreeDSWidget but leaves it uninitialized; the next start
        // initializes it again.
        assertFalse(ThreeDSWidget.sdkInstance!!.isServiceInitialized)

        outcomes.clear()
        ThreeDSWidget(config(callbacks())).start()
        awaitOutcome()
        assertNotNull(outcomes.singleOrNull())
        assertTrue(ThreeDSWidget.sdkInstance!!.isServiceInitialized)
    }

    /** A caller's own factory: records each request's action, and can replace every reply's body. */
    private class RecordingFactory(val actions: MutableList<String>, val reply: String? = null) : INdsConnectionFactory {
        /**
         * Every connection is a real HTTP connection; the wrapper only observes writes and can
         * replace reads.
         */
        private val real = HttpURLConnectionFactory()

        override fun openConnection(url: URL): INdsConnection {
            val connection = real.openConnection(url)
            return object : INdsConnection by connection {
                override fun write(content: ByteArray) {
                    // Takes the text between "action=" and the next &, which is the form field the
                    // endpoint dispatches on.
                    actions += String(content).substringAfter("action=").substringBefore('&')
                    connection.write(content)
                }

                // When reply is set, every read returns it in place of the server's body.
                override fun read() = reply ?: connection.read()
            }
        }

        /**
         * The proxy host and port are ignored; requests go direct.
         */
        override fun openConnection(url: URL, proxyHost: String, proxyPort: Int) = openConnection(url)
    }
}
