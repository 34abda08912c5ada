/*
 * Checks that LanguageDialog.Builder shows its Spanish source texts in English and calls the
 * positive button's listener before the dialog closes. Also checks that the Language widgets and
 * LanguageArrayAdapter translate their text.
 */
package com.lordazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageDialogTest {
    @Test public void showsTranslatedTextAndCallsTheButtonBeforeClosing() {
        // UiText holds its language globally, so each test sets English first.
        UiText.setLanguage("en");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int[] clicked = {0};
        AlertDialog dialog = new LanguageDialog.Builder(activity).setTitle("Registro de conexión")
                .setMessage("Bluetooth sin conectar")
                .setPositiveButton("Entendido", (d, which) -> clicked[0] = which).show();
        String shown = Screen.text(activity);
        assertTrue(shown, shown.contains("Connection log") && shown.contains("Bluetooth disconnected"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the queued dismissal run before isShowing is checked.
        Screen.idle(0);
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);
        assertFalse(dialog.isShowing());
    }

    @Test public void widgetsAndTheArrayAdapterTranslateTheirText() {
        UiText.setLanguage("en");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each widget class translates through its own setText.
        for (TextView widget : new TextView[]{new LanguageTextView(activity), new LanguageButton(activity),
                new LanguageCheckBox(activity), new LanguageRadioButton(activity), new LanguageSwitch(activity)}) {
            widget.setText("Detener Y1");
            assertEquals("Stop Y1", widget.getText().toString());
        }
        LanguageArrayAdapter<String> adapter = new LanguageArrayAdapter<>(activity,
                android.R.layout.simple_list_item_1, new String[]{"Sesión completada"});
        // getView and getDropDownView must both translate.
        assertEquals("Session completed", ((TextView) adapter.getView(0, null, new ListView(activity))).getText().toString());
        assertEquals("Session completed",
                ((TextView) adapter.getDropDownView(0, null, new ListView(activity))).getText().toString());
    }
}
