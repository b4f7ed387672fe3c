// Stand-in for the device-side 3DS SDK: challenge toolbar settings (header and cancel button text).
package org.emvco.threeds.core.ui;

public class ToolbarCustomization extends Customization {
    private String backgroundColor, headerText, buttonText;

    public void setBackgroundColor(String value) { backgroundColor = value; }
    public String getBackgroundColor() { return backgroundColor; }
    public void setHeaderText(String value) { headerText = value; }
    public String getHeaderText() { return headerText; }
    public void setButtonText(String value) { buttonText = value; }
    public String getButtonText() { return buttonText; }
}
