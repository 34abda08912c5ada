/*
 * A Button that passes text given to its setText through UiText.t before the superclass stores it.
 */
package com.lordazo.app;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

final class LanguageButton extends Button {
    LanguageButton(Context context) { super(context); }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(UiText.t(text), type);
    }
}
