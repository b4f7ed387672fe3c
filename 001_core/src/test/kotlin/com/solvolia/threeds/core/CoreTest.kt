/*
 * Robolectric tests that drive the SDK through its public facade, from initialization and
 * transaction creation to challenge dialogs. Top-level helpers supply a configured SDK, a started
 * activity and looper control. Events records receiver callbacks in arrival order so each test can
 * assert exactly which outcome arrived. idle advances the main looper clock so that posted work
 * and timeouts run.
 */
package com.solvolia.threeds.core

import android.app.Activity
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.solvolia.nudetect.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import java.util.Base64

const val DS = "A000000003"
/**
 * A three-part, dot-separated string whose first part is the base64url form of an ES256 header. It
 * serves as well-formed signed content, while "not-a-jws" below exercises the rejection path.
 */
val JWS = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"alg":"ES256"}""".toByteArray()) + ".e30.c2ln"
val app get() = RuntimeEnvironment.getApplication()

/**
 * Initialization callback that fails the test on any error, for tests that only need a ready
 * service.
 */
val mustSucceed = object : ThreeDSInitializationCallback {
    override fun success() {}
    override fun error(e: Exception?) { fail("init failed: $e") }
}

/**
 * By default registers one directory server under DS, so createTransaction(DS, ...) succeeds and
 * any other ID is unknown.
 */
fun sdk(config: EMVConfigParameters = EMVConfigParameters().apply { addDirectoryServer(EMVDirectoryServer(DS, "key", "cert")) },
        ui: EMVUiCustomization = EMVUiCustomization()) =
    ThreeDSSDK.Builder().setConfigParameters(config).setUiCustomization(ui).build(app)

fun service(ui: EMVUiCustomization = EMVUiCustomization()) = sdk(ui = ui).apply { initialize(mustSucceed) }.threeDS2Service()

fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/**
 * Runs main-looper tasks due within d. With the default of zero it runs only work that is already
 * due, which is how dialog clicks deliver their callbacks.
 */
fun idle(d: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(d)

class Events : EMVChallengeStatusReceiver {
    val got = mutableListOf<Any>()
    override fun completed(e: EMVCompletionEvent) { got += e }
    override fun cancelled() { got += "cancelled" }
    override fun timedout() { got += "timedout" }
    override fun protocolError(e: EMVProtocolErrorEvent) { got += e }
    override fun runtimeError(e: EMVRuntimeErrorEvent) { got += e }
}

/**
 * The default timeout of 5 is accepted, while 4 is rejected with EMVInvalidInputException in the
 * error test.
 */
fun EMVTransaction.challenge(a: Activity, events: Events, content: String = JWS, timeout: Int = 5) =
    doChallenge(a, EMVChallengeParameters("ref", content, "acs-1", "srv-1"), events, timeout)

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    @Test fun sdkInitializesThroughFacade() {
        val sdk = sdk()
        assertThrows(EMVSDKNotInitializedException::class.java) { sdk.threeDS2Service() }
        var ok = false
        sdk.initialize(object : ThreeDSInitializationCallback {
            override fun success() { ok = true }
            override fun error(e: Exception?) { fail("$e") }
        })
        // Checking ok right after initialize shows that success is called before initialize
        // returns.
        assertTrue(ok && sdk.isServiceInitialized)
    }

    @Test fun serviceLifecycle() {
        val s = service()
        assertTrue(s.getSdkVersion().isNotEmpty())
        assertEquals(EMVWarning.Severity.HIGH, s.getWarnings().single { it.id == "SW03" }.severity)
        assertThrows(EMVInvalidInputException::class.java) { s.createTransaction("unknown", null) }
        // A second initialize on a started service throws, even with empty config and null
        // arguments.
        assertThrows(EMVSDKAlreadyInitializedException::class.java) { s.initialize(app, EMVConfigParameters(), null, null) }
        s.cleanup(app)
        assertThrows(EMVSDKNotInitializedException::class.java) { s.getSdkVersion() }
    }

    @Test fun transactionParametersProgressAndSubmittedChallenge() {
        val a = activity()
        val tx = service().createTransaction(DS, null)
        val p = tx.getAuthenticationRequestParameters()
        listOf(p.deviceData, p.sdkAppID, p.sdkReferenceNumber, p.sdkTransactionID).forEach { assertFalse(it.isNullOrEmpty()) }
        assertEquals("2.1.0", p.messageVersion)
        assertEquals("EC", JsonParser.parseString(p.sdkEphemeralPublicKey).asJsonObject["kty"].asString)
        @Suppress("UNCHECKED_CAST")
        val decoded = Gson().fromJson(p.toJson(), Map::class.java) as Map<String, Any>
        // The round trip works because every written value is a string and consent is empty, and
        // fromMap does not read consent.
        assertEquals(p.toJson(), EMVAuthenticationRequestParameters.fromMap(decoded).toJson())

        val progress = tx.getProgressView(a).apply { show() }
        val events = Events()
        tx.challenge(a, events)
        // The positive button completes the challenge with status Y for this transaction's
        // sdkTransactionID.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        idle()
        val done = events.got.single() as EMVCompletionEvent
        assertEquals(listOf("Y", p.sdkTransactionID), listOf(done.transactionStatus, done.sdkTransactionID))
        tx.close()
        assertFalse(progress.isShowing)
    }

    @Test fun challengeCancelTimeoutCloseAndErrors() {
        val a = activity()
        val s = service()
        val cancelled = Events()
        s.createTransaction(DS, null).challenge(a, cancelled)
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(listOf("cancelled"), cancelled.got)

        val timedOut = Events()
        s.createTransaction(DS, null).challenge(a, timedOut)
        val timedOutDialog = ShadowAlertDialog.getLatestAlertDialog()
        val closed = Events()
        // Two challenges run at once, one left to time out and one closed early. This shows that
        // close removes the dialog and that the closed challenge reports nothing later.
        val closedTx = s.createTransaction(DS, null).apply { challenge(a, closed) }
        val closedDialog = ShadowAlertDialog.getLatestAlertDialog()
        closedTx.close()
        assertFalse(closedDialog.isShowing)
        // Six minutes of looper time passes the timeout value of 5 and fires only for the
        // still-open challenge.
        idle(Duration.ofMinutes(6))
        assertEquals(listOf("timedout"), timedOut.got)
        assertFalse(timedOutDialog.isShowing)
        assertTrue(closed.got.isEmpty())

        val tx = s.createTransaction(DS, null)
        val bad = Events()
        // Malformed signed content fails at once, without idling. It is reported as error 203
        // (INVALID_FORMAT) naming acsSignedContent and carrying the ACS transaction ID from the
        // challenge parameters.
        tx.challenge(a, bad, content = "not-a-jws")
        val err = bad.got.single() as EMVProtocolErrorEvent
        assertEquals(listOf("203", "acsSignedContent", "acs-1"),
            listOf(err.errorMessage.errorCode, err.errorMessage.errorDetails, err.errorMessage.transactionID))
        assertEquals(tx.getAuthenticationRequestParameters().sdkTransactionID, err.sdkTransactionID)
        assertThrows(EMVInvalidInputException::class.java) { tx.challenge(a, Events(), timeout = 4) }
    }

    @Test fun configParametersTranslateErrorsAndAddDirectoryServer() {
        val c = EMVConfigParameters()
        c.addParam("g", "name", "v")
        assertEquals("v", c.getParamValue("g", "name"))
        assertEquals("v", c.removeParam("g", "name"))
        // After removal the lookup throws, and the message names the missing parameter.
        val e = assertThrows(EMVInvalidInputException::class.java) { c.getParamValue("g", "name") }
        assertTrue(e.message!!.contains("name"))
        assertThrows(EMVInvalidInputException::class.java) { c.addParam("g", "", "v") }
        // A second directory server added before building the SDK makes its ID usable with an
        // explicit version.
        c.addDirectoryServer(EMVDirectoryServer("B000000004", "key", "cert"))
        val s = sdk(c).apply { initialize(mustSucceed) }.threeDS2Service()
        assertNotNull(s.createTransaction("B000000004", "2.1.0"))
    }
}
