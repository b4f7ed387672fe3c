/*
 * Unit tests for the model decoders and the request JSON writer, run under Robolectric.
 */
package com.solvolia.nudetect

import com.google.gson.JsonParser
import com.solvolia.nudetect.Error
import com.solvolia.nudetect.exceptions.JsonDecodeException
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelTest {
    /**
     * Checks that wire letters map to enums and that each bad input throws: a null map, a number
     * where a string is expected, and an unknown status letter. Also checks that
     * ErrorCode.fromObject treats "403", 403 and 403.0 alike.
     */
    @Test fun decodesWireValuesAndRejectsBadOnes() {
        val aRes = AuthenticationResponse.fromMap(mapOf("messageType" to "ARes", "transStatus" to "C", "acsTransID" to "acs-1"))
        assertEquals(TransactionStatus.CHALLENGE_REQUIRED, aRes.transStatus)
        assertEquals(MsgType.A_RES, aRes.messageType)
        assertEquals(UUID("acs-1"), aRes.acsTransID)
        for (bad in listOf(null, mapOf("transStatus" to 5.0), mapOf("transStatus" to "Z"))) {
            assertThrows(JsonDecodeException::class.java) { AuthenticationResponse.fromMap(bad) }
        }
        listOf<Any>("403", 403, 403.0).forEach { assertEquals(ErrorCode.TRANSIENT_SYSTEM_FAILURE, ErrorCode.fromObject(it)) }
        assertEquals("403", ErrorCode.TRANSIENT_SYSTEM_FAILURE.toString())
        // Expects Error.fromMap to reject an unknown error code such as 999 instead of yielding
        // null.
        assertThrows(JsonDecodeException::class.java) { Error.fromMap(mapOf("errorCode" to "999")) }
    }

    @Test fun toJsonWritesOptionalKeysOnlyWhenSet() {
        val p = EMVAuthenticationRequestParameters().apply { sdkTransactionID = "t" }
        assertEquals("""{"sdkTransactionID":"t"}""", p.toJson())
        // Sets two more fields and one consent value. The output is parsed back rather than
        // compared as text, so key order does not matter.
        p.sdkMaxTimeout = "05"
        p.threeDSServerTransID = "srv"
        p.consent.consentId = "c"
        val json = JsonParser.parseString(p.toJson()).asJsonObject
        assertEquals(listOf("05", "srv", "c"),
            listOf(json["sdkMaxTimeout"].asString, json["threeDSServerTransID"].asString, json["consent"].asJsonObject["consentId"].asString))
    }
}
