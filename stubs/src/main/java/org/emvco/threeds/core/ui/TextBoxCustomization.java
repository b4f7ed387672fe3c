// Stand-in for the device-side 3DS SDK: text box settings.
package org.emvco.threeds.core.ui;

public class TextBoxCustomization extends Customization {
    private String borderColor;
    private int borderWidth, cornerRadius;

    public void setBorderColor(String value) { borderColor = value; }
    public String getBorderColor() { return borderColor; }
    public void setBorderWidth(int value) { borderWidth = value; }
    public int getBorderWidth() { return borderWidth; }
    public void setCornerRadius(int value) { cornerRadius = value; }
    public int getCornerRadius() { return cornerRadius; }
}
