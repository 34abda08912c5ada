/*
 * A TextView that passes text given to its setText through UiText.t before storing it.
 */
package com.lordazo.app;

import android.content.Context;
import android.widget.TextView;

final class LanguageTextView extends TextView {
    LanguageTextView(Context context) { super(context); }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(UiText.t(text), type);
    }
}
