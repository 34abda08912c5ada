/*
 * Turns a filled Spec into a ready AlertDialog. The constructor copies title, message, body view,
 * an optional list and up to three buttons into the dialog. onCreate restyles the window and
 * buttons once they exist. The list's click lambda keeps a reference to the Spec and reads choose
 * and single at click time, so changing those fields after construction changes how later clicks
 * behave.
 */
package com.lordazo.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

/** The app's dialog: shows what a LanguageDialog.Builder collected, already translated. */
final class AppMenuDialog extends AlertDialog {
    /** Button slots are 0 positive, 1 negative and 2 neutral. */
    static final class Spec {
        /**
         * Null fields are skipped, so a Spec with no title, message or view gives a dialog without
         * them.
         */
        CharSequence title, message;
        View view;
        final CharSequence[] labels = new CharSequence[3];
        final DialogInterface.OnClickListener[] actions = new DialogInterface.OnClickListener[3];
        CharSequence[] items;
        DialogInterface.OnClickListener choose;
        boolean single;
        /**
         * -1 means no row starts checked. It is read only when single is true.
         */
        int checked = -1;
        boolean cancelable = true;
        DialogInterface.OnCancelListener cancel;
        DialogInterface.OnDismissListener dismiss;
    }

    /**
     * Indexed by Spec slot, so BUTTONS[1] is the negative button for labels[1] and actions[1].
     */
    private static final int[] BUTTONS = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};

    AppMenuDialog(Context context, Spec spec) {
        super(context);
        if (spec.title != null) setTitle(spec.title);
        if (spec.message != null) setMessage(spec.message);
        View body = spec.view;
        if (spec.items != null) {
            ListView list = new ListView(context);
            list.setAdapter(new ArrayAdapter<>(context, spec.single
                    ? android.R.layout.simple_list_item_single_choice
                    : android.R.layout.simple_list_item_1, spec.items));
            if (spec.single) {
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // The choice mode is set first, so that the preselected row can be marked.
                if (spec.checked >= 0) list.setItemChecked(spec.checked, true);
            }
            // A plain list closes on a choice; a single-choice list stays open for its buttons.
            list.setOnItemClickListener((parent, view, position, id) -> {
                // The dialog and the clicked row position are passed as the listener's dialog and
                // which arguments.
                if (spec.choose != null) spec.choose.onClick(this, position);
                if (!spec.single) dismiss();
            });
            // With both a custom view and items, the view goes on top and the list below it in one
            // vertical layout.
            if (body == null) body = list;
            else {
                LinearLayout both = new LinearLayout(context);
                both.setOrientation(LinearLayout.VERTICAL);
                both.addView(body);
                both.addView(list);
                body = both;
            }
        }
        if (body != null) setView(body);
        // A button is added only for a slot whose label is non-null. An action in a slot with no
        // label is ignored, and a label with a null action still gets a button.
        for (int slot = 0; slot < 3; slot++) {
            if (spec.labels[slot] != null) setButton(BUTTONS[slot], spec.labels[slot], spec.actions[slot]);
        }
        setCancelable(spec.cancelable);
        if (spec.cancel != null) setOnCancelListener(spec.cancel);
        if (spec.dismiss != null) setOnDismissListener(spec.dismiss);
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // This runs after super.onCreate because the window and the buttons are only ready at that
        // point.
        getWindow().setBackgroundDrawable(StudioVisuals.shape(getContext(), Color.WHITE, 18,
                StudioVisuals.LINE));
        for (int which : BUTTONS) {
            Button button = getButton(which);
            // getButton gives null for slots the constructor never set, so those are skipped.
            if (button != null) {
                button.setAllCaps(false);
                button.setTextColor(which == BUTTON_POSITIVE ? StudioVisuals.GREEN : StudioVisuals.INK);
            }
        }
    }
}
