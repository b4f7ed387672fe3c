// Stand-in for the device-side 3DS SDK: the kinds of challenge buttons.
package org.emvco.threeds.core.ui;

public enum ButtonType { SUBMIT, CONTINUE, NEXT, CANCEL, RESEND }
