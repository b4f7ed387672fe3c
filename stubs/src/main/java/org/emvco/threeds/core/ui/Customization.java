// Stand-in for the device-side 3DS SDK: text settings shared by all UI customizations.
package org.emvco.threeds.core.ui;

public class Customization {
    private String textFontName, textColor;
    private int textFontSize;

    public void setTextFontName(String value) { textFontName = value; }
    public String getTextFontName() { return textFontName; }
    public void setTextColor(String value) { textColor = value; }
    public String getTextColor() { return textColor; }
    public void setTextFontSize(int value) { textFontSize = value; }
    public int getTextFontSize() { return textFontSize; }
}
