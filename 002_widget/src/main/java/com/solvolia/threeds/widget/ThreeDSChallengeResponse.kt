package com.solvolia.threeds.widget

/**
 * Externalized Response from challenge
 */
data class ThreeDSChallengeResponse(
    var acsTransID: String? = null,
    var threeDSServerTransID: String? = null,
    var messageType: String? = null,
    var messageVersion: String? = null,
    var transStatus: String? = null,
    var challengeCompletionInd: String? = null,
    var sdkTransactionId: String? = null
)
