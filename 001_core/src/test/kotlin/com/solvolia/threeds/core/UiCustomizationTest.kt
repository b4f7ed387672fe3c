/*
 * Tests that EMVUiCustomization wrappers reach the underlying customization and the challenge
 * dialog. Toolbar text and theme must show up in the dialog, and button, label, text box and
 * toolbar edits must land in the wrapped objects. The tests also cover ignored blank values and
 * reading back the combined ALL label.
 */
package com.solvolia.threeds.core

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.view.ContextThemeWrapper
import com.solvolia.nudetect.EMVUiButtonType
import com.solvolia.threeds.core.EMVUiLabelType.*
import org.emvco.threeds.core.ui.ButtonType
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class UiCustomizationTest {
    @Test fun challengeScreenShowsToolbarTextAndTheme() {
        val ui = EMVUiCustomization()
        ui.toolbar().apply { headerText = "Verify payment"; cancelButtonText = "Back" }
        ui.setTheme(android.R.style.Theme_Material_Dialog)
        service(ui).createTransaction(DS, null).challenge(activity(), Events())
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The toolbar header becomes the dialog title, and the cancel text becomes the negative
        // button's label.
        assertEquals("Verify payment", shadowOf(dialog).title)
        assertEquals("Back", dialog.getButton(BUTTON_NEGATIVE).text)
        assertEquals(android.R.style.Theme_Material_Dialog, (dialog.context as ContextThemeWrapper).themeResId)
    }

    @Test fun wrappersEditTheSdkCustomization() {
        val ui = EMVUiCustomization()
        // VERIFY is set here but read below through ButtonType.SUBMIT, so both button types edit
        // the same underlying customization.
        ui.buttonFor(EMVUiButtonType.VERIFY).backgroundColor = "#010101"
        ui.buttonFor(EMVUiButtonType.SUBMIT).cornerRadius = 4
        assertEquals(EMVUiButtonType.values().toSet(), ui.buttons().map { it.buttonType }.toSet())
        val submit = ui.uiCustomization.getButtonCustomization(ButtonType.SUBMIT)
        assertEquals("#010101" to 4, submit.backgroundColor to submit.cornerRadius)

        ui.labelFor(ALL).apply { textColor = "#222222"; textFontSize = 14 }
        assertEquals("#222222", ui.labelFor(ALL).textColor)
        ui.labelFor(HEADING).apply { textColor = "#333333"; textFontSize = 20 }
        val label = ui.uiCustomization.labelCustomization
        assertEquals(listOf("#333333", 20, "#222222", 14),
            listOf(label.headingTextColor, label.headingTextFontSize, label.textColor, label.textFontSize))
        // Once heading and other text differ, ALL reads back null and 0 instead of either value.
        assertNull(ui.labelFor(ALL).textColor)
        assertEquals(0, ui.labelFor(ALL).textFontSize)
        ui.labelFor(OTHER).textFontName = "serif"
        assertEquals("serif" to null, label.textFontName to label.headingTextFontName)

        // The later empty colour and zero width are ignored, leaving the first values in place.
        ui.textbox().apply { borderColor = "#444444"; borderWidth = 2; borderColor = ""; borderWidth = 0 }
        val box = ui.uiCustomization.textBoxCustomization
        assertEquals("#444444" to 2, box.borderColor to box.borderWidth)
        // A null header text and an empty colour are ignored in the same way.
        ui.toolbar().apply { headerText = "Pay"; backgroundColor = "#555555"; headerText = null; backgroundColor = "" }
        val bar = ui.uiCustomization.toolbarCustomization
        assertEquals("Pay" to "#555555", bar.headerText to bar.backgroundColor)
    }
}
