/*
 * Stands in for AlertDialog.Builder. Each overridden setter records its argument into one
 * AppMenuDialog.Spec instead of the superclass, passing titles, messages, button labels and list
 * items through UiText. create() then builds an AppMenuDialog from that spec. Callers use the
 * usual chained builder calls, but only the overridden setters reach the resulting dialog, since
 * create() never consults the superclass state.
 */
package com.lordazo.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** Collects the dialog content, translated, and creates an AppMenuDialog from it. */
final class LanguageDialog {
    static final class Builder extends AlertDialog.Builder {
        private final AppMenuDialog.Spec spec = new AppMenuDialog.Spec();
        private final Context context;

        Builder(Context context) {
            super(context);
            this.context = context;
        }

        @Override public Builder setTitle(CharSequence title) {
            spec.title = UiText.t(title);
            return this;
        }

        @Override public Builder setMessage(CharSequence message) {
            spec.message = UiText.t(message);
            return this;
        }

        /**
         * The custom view is kept as given, with no translation.
         */
        @Override public Builder setView(View view) {
            spec.view = view;
            return this;
        }

        @Override public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            // Button slots are fixed by index: 0 positive, 1 negative, 2 neutral. Calling the same
            // setter again replaces that slot.
            spec.labels[0] = UiText.t(text);
            spec.actions[0] = listener;
            return this;
        }

        @Override public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            spec.labels[1] = UiText.t(text);
            spec.actions[1] = listener;
            return this;
        }

        @Override public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            spec.labels[2] = UiText.t(text);
            spec.actions[2] = listener;
            return this;
        }

        @Override public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            spec.items = UiText.array(items);
            spec.choose = listener;
            // Plain items and single-choice items share items and choose, and the single flag
            // tells them apart; checked keeps any earlier value.
            spec.single = false;
            return this;
        }

        @Override public Builder setSingleChoiceItems(CharSequence[] items, int checked,
                DialogInterface.OnClickListener listener) {
            spec.items = UiText.array(items);
            spec.checked = checked;
            spec.choose = listener;
            spec.single = true;
            return this;
        }

        @Override public Builder setCancelable(boolean cancelable) {
            spec.cancelable = cancelable;
            return this;
        }

        @Override public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            spec.cancel = listener;
            return this;
        }

        @Override public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            spec.dismiss = listener;
            return this;
        }

        /**
         * Returns a new AppMenuDialog instead of the platform dialog, so the builder's show() also
         * yields it.
         */
        @Override public AlertDialog create() {
            return new AppMenuDialog(context, spec);
        }
    }
}
