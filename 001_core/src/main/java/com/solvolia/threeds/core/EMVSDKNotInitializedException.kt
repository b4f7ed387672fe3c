package com.solvolia.threeds.core

/**
 * Unchecked, thrown when the SDK is used before it is initialized.
 */
class EMVSDKNotInitializedException : RuntimeException()
