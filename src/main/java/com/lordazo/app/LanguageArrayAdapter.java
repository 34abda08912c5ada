/*
 * An ArrayAdapter that lets the superclass build and bind each row, in both the normal and
 * drop-down forms, then passes the row's text through UiText.t.
 */
package com.lordazo.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

class LanguageArrayAdapter<T> extends ArrayAdapter<T> {
    LanguageArrayAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    LanguageArrayAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }

    /**
     * Only TextView rows are changed; any other view, such as a custom layout root, is returned as
     * the superclass built it.
     */
    private View translate(View view) {
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setText(UiText.t(text.getText()));
        }
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return translate(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return translate(super.getDropDownView(position, convertView, parent));
    }
}
