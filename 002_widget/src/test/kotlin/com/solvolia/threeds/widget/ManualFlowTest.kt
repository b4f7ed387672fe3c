/*
 * Drives the widget's step-by-step API against the local endpoint. The test calls
 * createThreeDsTransaction and reads getAuthenticationRequestParams, posts the AReq itself as an
 * app backend would, and then calls performThreeDSChallenge. It checks that a transaction is
 * refused both before initThreeDsSdk and after cleanup, and that an unparsable endpoint reaches
 * initThreeDsSdk's callback. It also runs Authenticator directly with an SDK the caller built and
 * initialized. Results from both callback kinds go into one list, so their order can be checked.
 */
package com.solvolia.threeds.widget

import android.app.AlertDialog
import android.app.ProgressDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.solvolia.connectionfactory.HttpURLConnectionFactory
import com.solvolia.nudetect.AuthenticationResponse
import com.solvolia.nudetect.Error
import com.solvolia.nudetect.IConsumer
import com.solvolia.nudetect.SupportedVersionsResponse
import com.solvolia.nudetect.TransactionStatus
import com.solvolia.nudetect.UUID
import com.solvolia.nudetect.WidgetOutcomeMessage
import com.solvolia.nudetect.internal.StatusMsg
import com.solvolia.threeds.core.EMVConfigParameters
import com.solvolia.threeds.core.EMVDirectoryServer
import com.solvolia.threeds.core.ThreeDSInitializationCallback
import com.solvolia.threeds.core.ThreeDSSDK
import com.solvolia.threeds.widget.internal.authenticator.Authenticator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class ManualFlowTest : FlowTestBase() {

    /**
     * Holds, in call order, "complete" for each completion success, each error detail as a string,
     * and each challenge response as an object.
     */
    private val reported = mutableListOf<Any?>()

    private val completion = object : ThreeDSCallbacks.ManualCompletion() {
        override fun onComplete() { reported += "complete" }
        override fun onError(e: Error?) { reported += e?.errorDetail }
    }

    private val challengeCallback = object : ThreeDSCallbacks.ResponseCompletion<ThreeDSChallengeResponse> {
        override fun onComplete(response: ThreeDSChallengeResponse) { reported += response }
        override fun onError(e: Error?) { reported += e?.errorDetail }
    }

    @Test
    fun theManualFlowGivesAChallengeResponse() {
        val widget = ThreeDSWidget(config(callbacks()))
        widget.createThreeDsTransaction(SupportedVersionsResponse(), completion)
        // The failure is checked right after the call, with no looper advance, so it is reported
        // synchronously.
        assertEquals(listOf<Any?>(StatusMsg.THREE_DSSDK_INITIALIZATION_FAILURE.toString()), reported)
        reported.clear()
        // This success is one of the three "complete" entries expected after the loop; the other
        // two come from the two createThreeDsTransaction calls.
        widget.initThreeDsSdk(completion)

        // Two passes: submit, expecting "Y", then cancel, expecting "N". The endpoint echoes
        // transStatus and challengeCompletionInd from the final request, so these values are what
        // the SDK sent for each button.
        for ((button, status) in listOf(AlertDialog.BUTTON_POSITIVE to "Y", AlertDialog.BUTTON_NEGATIVE to "N")) {
            // Each INIT issues a new threeDSServerTransID, which the endpoint records so that
            // later requests with that ID are accepted.
            val svResponse = SupportedVersionsResponse.fromMap(post("INIT", emptyMap()))
            widget.createThreeDsTransaction(svResponse, completion)
            val params = widget.getAuthenticationRequestParams()!!
            assertEquals(svResponse.threeDSServerTransID.value, params.threeDSServerTransID)
            assertEquals("30", params.sdkMaxTimeout)
            // The parameters are turned into a plain map so they can be posted as an app's backend
            // would. The widget's httpConnection hook does not run for post(), so purchaseAmount
            // is added here. 25000 is above 10000, so the ARes has transStatus C and signed
            // content, and a challenge follows.
            val aReq = Gson().fromJson<Map<String, Any?>>(params.toJson(), object : TypeToken<Map<String, Any?>>() {}.type)
            val aRes = AuthenticationResponse.fromMap(post("CHALLENGE_REQUEST", aReq + ("purchaseAmount" to 25000)))
            assertTrue(widget.buildAuthProgressFragment(activity) is ProgressDialog)

            widget.performThreeDSChallenge(activity, aRes, challengeCallback)
            awaitChallenge().getButton(button).performClick()
            // An error would land in reported as a string, so the wait would run out and fail.
            await { reported.last() is ThreeDSChallengeResponse }
            val response = reported.last() as ThreeDSChallengeResponse
            assertEquals(listOf(aRes.acsTransID.value, svResponse.threeDSServerTransID.value, "CRes", status, status),
                listOf(response.acsTransID, response.threeDSServerTransID, response.messageType,
                       response.transStatus, response.challengeCompletionInd))
        }
        // 1 from initThreeDsSdk plus 1 from each of the 2 loop passes gives 3; the first failure
        // was cleared before init.
        assertEquals(listOf("complete", "complete", "complete"), reported.filterIsInstance<String>())

        // After cleanup, a new transaction fails the same way as before initialization.
        ThreeDSWidget.cleanup(activity)
        reported.clear()
        widget.createThreeDsTransaction(SupportedVersionsResponse(), completion)
        assertEquals(listOf<Any?>(StatusMsg.THREE_DSSDK_INITIALIZATION_FAILURE.toString()), reported)
    }

    @Test
    fun anEndpointThatDoesNotParseIsReportedToInitThreeDsSdk() {
        // The string does not parse as an endpoint, and the failure is reported at once, with no
        // looper advance.
        ThreeDSWidget(config(callbacks(), "not an endpoint")).initThreeDsSdk(completion)
        assertEquals(listOf<Any?>(StatusMsg.INVALID_ENDPOINT.toString()), reported)
    }

    @Test
    fun startThreeDsAuthenticationRunsAuthenticationAndChallengeForTheCallersTransaction() {
        // The SDK is built and initialized outside the widget, as a caller that owns its SDK would
        // do. The error callback throws, so a failed initialization fails the test.
        val sdk = ThreeDSSDK.Builder()
            .setConfigParameters(EMVConfigParameters().apply { addDirectoryServer(EMVDirectoryServer(DS, "key", "cert")) })
            .build(activity)
        sdk.initialize(object : ThreeDSInitializationCallback {
            override fun success() {}
            override fun error(e: Exception?) { throw AssertionError(e) }
        })
        val transaction = sdk.threeDS2Service().createTransaction(DS, "2.1.0")
        // The ID comes from an INIT the test sends itself, so it is one the endpoint has issued;
        // any other ID would get error 301.
        val serverTransID = SupportedVersionsResponse.fromMap(post("INIT", emptyMap())).threeDSServerTransID
        val sent = mutableListOf<String?>()
        val completion = object : ThreeDSCallbacks.ManualResponseCompletion<WidgetOutcomeMessage>() {
            override fun onComplete(response: WidgetOutcomeMessage) { outcomes += response }
            override fun onError(e: Error?) { errors += e!! }
        }
        // The ThreeDSCallbacks given to Authenticator are empty, so the hook on the completion is
        // the one that adds the amount. 25000 forces a challenge. sent records each request body:
        // the AReq and the final challenge response, which gives 2.
        completion.httpConnection.before = IConsumer { it.bodyMap["purchaseAmount"] = 25000; sent += it.encodedBody }
        // Authenticator takes the origin and path separately, so "/3ds" is cut from the URL here
        // and passed again as the path below.
        val origin = endpoint.url().removeSuffix("/3ds")

        Authenticator(origin, WeakReference(activity), ThreeDSCallbacks(), HttpURLConnectionFactory())
            .startThreeDsAuthentication(activity, sdk, "/3ds", transaction, UUID(serverTransID.value), completion)
        awaitChallenge().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitOutcome()

        assertEquals(emptyList<Error>(), errors)
        assertEquals(TransactionStatus.SUCCESS, outcomes.single().transStatus)
        assertEquals(serverTransID, outcomes.single().threeDSServerTransID)
        assertEquals(2, sent.size)
    }
}
