package com.solvolia.nudetect;

/** Challenge screen button types. */
public enum EMVUiButtonType {
    /**
     * UiCustomizationTest expects buttons() to return one entry for every constant here.
     */
    VERIFY, CONTINUE, NEXT, CANCEL, RESEND, SUBMIT
}
