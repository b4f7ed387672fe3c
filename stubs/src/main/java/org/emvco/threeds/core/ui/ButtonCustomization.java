// Stand-in for the device-side 3DS SDK: settings of one challenge button.
package org.emvco.threeds.core.ui;

public class ButtonCustomization extends Customization {
    private String backgroundColor;
    private int cornerRadius;

    public void setBackgroundColor(String value) { backgroundColor = value; }
    public String getBackgroundColor() { return backgroundColor; }
    public void setCornerRadius(int value) { cornerRadius = value; }
    public int getCornerRadius() { return cornerRadius; }
}
