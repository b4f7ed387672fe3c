// Stand-in for the device-side 3DS SDK: label settings, with separate heading text settings.
package org.emvco.threeds.core.ui;

public class LabelCustomization extends Customization {
    private String headingTextColor, headingTextFontName;
    private int headingTextFontSize;

    public void setHeadingTextColor(String value) { headingTextColor = value; }
    public String getHeadingTextColor() { return headingTextColor; }
    public void setHeadingTextFontName(String value) { headingTextFontName = value; }
    public String getHeadingTextFontName() { return headingTextFontName; }
    public void setHeadingTextFontSize(int value) { headingTextFontSize = value; }
    public int getHeadingTextFontSize() { return headingTextFontSize; }
}
