// Stand-in for the device-side 3DS SDK: all UI settings for the challenge screen.
package org.emvco.threeds.core.ui;

import java.util.EnumMap;
import java.util.Map;
import org.emvco.threeds.core.exceptions.InvalidInputException;

public class UiCustomization {
    private final Map<ButtonType, ButtonCustomization> buttons = new EnumMap<>(ButtonType.class);
    private LabelCustomization labelCustomization;
    private TextBoxCustomization textBoxCustomization;
    private ToolbarCustomization toolbarCustomization;
    private int theme;

    public void setButtonCustomization(ButtonCustomization buttonCustomization, ButtonType buttonType) {
        if (buttonType == null) throw new InvalidInputException("Null button type", null);
        buttons.put(buttonType, buttonCustomization);
    }

    public ButtonCustomization getButtonCustomization(ButtonType buttonType) {
        if (buttonType == null) throw new InvalidInputException("Null button type", null);
        return buttons.get(buttonType);
    }

    public void setLabelCustomization(LabelCustomization value) { labelCustomization = value; }
    public LabelCustomization getLabelCustomization() { return labelCustomization; }
    public void setTextBoxCustomization(TextBoxCustomization value) { textBoxCustomization = value; }
    public TextBoxCustomization getTextBoxCustomization() { return textBoxCustomization; }
    public void setToolbarCustomization(ToolbarCustomization value) { toolbarCustomization = value; }
    public ToolbarCustomization getToolbarCustomization() { return toolbarCustomization; }

    /** A style resource id for the challenge dialog; 0 means none. */
    public void setTheme(int themeResId) { theme = themeResId; }
    public int getTheme() { return theme; }
}
