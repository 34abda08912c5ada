/*
 * Supplies the app's shared look: a fixed palette, a dp-to-pixel helper, rounded and ripple
 * backgrounds, stroked line icons, input styling and a short entrance animation. The background
 * builders stack: shape makes the rounded fill, ripple wraps that fill with a ripple masked by a
 * white copy, and buttonBackground chooses a flat LINE fill when disabled and the ripple
 * otherwise. icon sends the MACHINE kind to Y1MachineArt and draws every other kind with the
 * private Icon drawable on a 24-unit grid. tintInputs walks a view tree recursively, and enter
 * consults motionEnabled so views appear without animation when the system animator scale is zero
 * or unreadable.
 */
package com.lordazo.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

final class StudioVisuals {
    /**
     * Opaque ARGB colors shared by the backgrounds, icons and input tints; ripple compares a fill
     * against WHITE, SOFT and BG to pick its effect color.
     */
    static final int BG = 0xfff2f5f7, SOFT = 0xffedf5f3, INK = 0xff102533, MUTED = 0xff546773;
    static final int GREEN = 0xff0f7167, RED = 0xffb53b50, LIME = 0xffd9ff78, LINE = 0xffdde7eb;

    /**
     * Icon kind codes passed to icon(); Icon.draw switches on them, and a code with no case draws
     * nothing while still reporting its size.
     */
    static final int COURT=0, LIBRARY=1, MACHINE=2, BLUETOOTH=3, BATTERY=4, PLAY=5, PAUSE=6,
            STOP=7, SEARCH=8, SAVE=9, ARROW=10, HELP=11, ADJUST=12, SETTINGS=13,
            WATCH=14, LANGUAGE=15, UPDATE=16, LICENSE=17, TOPSPIN=18, SLICE=19,
            FLAT=20, PERSON=21, SHARE=22, DELETE=23, CHEVRON_UP=24, CHEVRON_DOWN=25;

    /**
     * Converts dp to whole pixels by adding 0.5 before truncating, so at density 2.75 a value of 7
     * gives 19.25 + 0.5 = 19.75, truncated to 19.
     */
    static int dp(Context context, float value) {
        return (int)(value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Radius is in dp, and stroke is a border color rather than a width: zero means no border, and
     * any other value draws a 1dp border in that color.
     */
    static GradientDrawable shape(Context context, int color, float radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radius));
        if (stroke != 0) drawable.setStroke(dp(context, 1), stroke);
        return drawable;
    }

    static Drawable ripple(Context context, int color, float radius, int stroke) {
        // Light fills get a translucent teal ripple and every other fill gets translucent white.
        int effect = color == Color.WHITE || color == SOFT || color == BG
                ? 0x23137c70 : 0x32ffffff;
        // The white shape is only the mask layer, so the ripple is clipped to the same rounded
        // corners as the visible fill.
        return new RippleDrawable(ColorStateList.valueOf(effect),
                shape(context, color, radius, stroke), shape(context, Color.WHITE, radius, 0));
    }

    static Drawable buttonBackground(Context context, int color, float radius, int stroke) {
        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, so this disabled entry must
        // come before the empty set, which matches every state.
        drawable.addState(new int[] { -android.R.attr.state_enabled },
                shape(context, LINE, radius, 0));
        drawable.addState(new int[0], ripple(context, color, radius, stroke));
        return drawable;
    }

    static Drawable icon(Context context, int kind, int color, int sizeDp) {
        // sizeDp is converted to pixels for Icon, while Y1MachineArt receives the dp value
        // unconverted.
        return kind == MACHINE ? Y1MachineArt.icon(context, color, sizeDp)
                : new Icon(kind, color, dp(context, sizeDp));
    }

    /**
     * Makes a plain view focusable and clickable and reports its class as Button, so accessibility
     * services announce it as a button.
     */
    static void actionTile(View view) {
        view.setFocusable(true);
        view.setClickable(true);
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host,
                    AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
    }

    /**
     * Returns true only when the animator duration scale is above zero, treating an unset value as
     * 1; any RuntimeException while reading the setting counts as motion off.
     */
    static boolean motionEnabled(Context context) {
        try {
            return Settings.Global.getFloat(context.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static EditText searchField(final Context context, String hint) {
        EditText field = new EditText(context);
        field.setSingleLine(true);
        field.setTextSize(16);
        field.setHint(hint);
        field.setContentDescription(hint);
        field.setCompoundDrawablesWithIntrinsicBounds(icon(context, SEARCH, MUTED, 18),
                null, null, null);
        field.setCompoundDrawablePadding(dp(context, 8));
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Only the search action is consumed: the keyboard is hidden and focus cleared, and
        // returning true stops default handling, while other actions return false and keep it.
        field.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            InputMethodManager input = (InputMethodManager)context.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (input != null) input.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
            return true;
        });
        return field;
    }

    static void tintInputs(View root) {
        if (root instanceof EditText) {
            EditText field = (EditText)root;
            field.setTextColor(INK);
            field.setHintTextColor(MUTED);
            // Clears any background tint so it cannot recolor the focus-state background set
            // below.
            field.setBackgroundTintList(null);
            StateListDrawable focus = new StateListDrawable();
            // The focused entry is listed before the empty fallback, so a focused field shows a
            // GREEN border and every other state a grey one.
            focus.addState(new int[] { android.R.attr.state_focused },
                    shape(root.getContext(), Color.WHITE, 13, GREEN));
            focus.addState(new int[0], shape(root.getContext(), Color.WHITE, 13, 0xffa4b7b9));
            field.setBackground(focus);
            // Padding only grows: each side is raised to at least 12dp horizontally and 8dp
            // vertically, and larger padding set earlier is kept.
            field.setPadding(Math.max(field.getPaddingLeft(), dp(root.getContext(), 12)),
                    Math.max(field.getPaddingTop(), dp(root.getContext(), 8)),
                    Math.max(field.getPaddingRight(), dp(root.getContext(), 12)),
                    Math.max(field.getPaddingBottom(), dp(root.getContext(), 8)));
            // The 48dp minimum height here and on the spinner, switch and radio branches keeps
            // each input a full-size touch target.
            field.setMinHeight(dp(root.getContext(), 48));
        } else if (root instanceof SeekBar) {
            SeekBar bar = (SeekBar)root;
            bar.setProgressTintList(ColorStateList.valueOf(GREEN));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(LINE));
            bar.setThumbTintList(ColorStateList.valueOf(GREEN));
        } else if (root instanceof Spinner) {
            root.setBackgroundTintList(ColorStateList.valueOf(GREEN));
            root.setMinimumHeight(dp(root.getContext(), 48));
        } else if (root instanceof Switch) {
            Switch toggle = (Switch)root;
            toggle.setTextColor(INK);
            // The checked state is listed first, so checked switches get a GREEN thumb and a pale
            // green track, and all others get grey and LINE.
            toggle.setThumbTintList(new ColorStateList(new int[][] {
                    new int[] { android.R.attr.state_checked }, new int[0] },
                    new int[] { GREEN, 0xffb9c8cc }));
            toggle.setTrackTintList(new ColorStateList(new int[][] {
                    new int[] { android.R.attr.state_checked }, new int[0] },
                    new int[] { 0xffb4dcd3, LINE }));
            toggle.setMinimumHeight(dp(root.getContext(), 48));
        } else if (root instanceof RadioButton) {
            RadioButton radio = (RadioButton)root;
            radio.setTextColor(INK);
            radio.setButtonTintList(ColorStateList.valueOf(GREEN));
            radio.setMinHeight(dp(root.getContext(), 48));
        }
        // This runs after the type checks, so a Spinner, which is itself a ViewGroup, has its
        // current children styled too.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)root;
            for (int index = 0; index < group.getChildCount(); index++) {
                tintInputs(group.getChildAt(index));
            }
        }
    }

    static void enter(View view) {
        // Cancelling and resetting first means a repeat call restarts from rest, and when motion
        // is off the view stays fully visible in place.
        view.animate().cancel();
        view.setAlpha(1f);
        view.setTranslationY(0f);
        if (!motionEnabled(view.getContext())) return;
        // Starts at 35% opacity and 7dp lower, then eases back to full opacity and its resting
        // position over 180ms.
        view.setAlpha(.35f);
        view.setTranslationY(dp(view.getContext(), 7));
        view.animate().alpha(1f).translationY(0f).setStartDelay(0).setDuration(180)
                .setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * Draws one outline icon with a single stroked paint; the 1.7 stroke width is in grid units
     * and scales with the icon, so a 48px icon gets 3.4px lines.
     */
    private static final class Icon extends Drawable {
        final int kind, size;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Path path = new Path();

        Icon(int kind, int color, int sizePx) {
            this.kind = kind; size = sizePx; paint.setColor(color); paint.setStrokeWidth(1.7f);
            paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            // Default bounds of size by size let the drawable be used as a compound drawable
            // without the caller setting bounds.
            paint.setStyle(Paint.Style.STROKE); setBounds(0, 0, sizePx, sizePx);
        }

        @Override public int getIntrinsicWidth() { return size; }
        @Override public int getIntrinsicHeight() { return size; }
        // Icons are drawn on a 24x24 grid scaled to the bounds.
        @Override public void draw(Canvas c) {
            // Translating before scaling maps grid point (0,0) to the bounds' top-left corner; for
            // bounds 36px wide the scale is 1.5, so grid x 20 lands 30px in. The shared path is
            // reset so shapes from an earlier draw are not repeated.
            Rect b = getBounds(); int save = c.save(); c.translate(b.left, b.top);
            c.scale(b.width() / 24f, b.height() / 24f); path.reset();
            switch (kind) {
                case COURT:
                    c.drawRoundRect(4,2.5f,20,21.5f,2,2,paint); line(c,4,12,20,12);
                    line(c,7,2.5f,7,21.5f); line(c,17,2.5f,17,21.5f); line(c,7,7.5f,17,7.5f);
                    line(c,7,16.5f,17,16.5f); line(c,12,7.5f,12,16.5f); break;
                case LIBRARY:
                    c.drawRoundRect(5,6,20,21,2.5f,2.5f,paint); path.moveTo(2,17); path.lineTo(2,4);
                    path.quadTo(2,2,4,2); path.lineTo(16,2); c.drawPath(path,paint);
                    line(c,9,11,16,11); line(c,9,15,16,15); break;
                case MACHINE:
                    // MACHINE normally never reaches Icon because icon() routes it away, but this
                    // case draws the machine art scaled to fit the grid when it does.
                    Y1MachineArt.draw(c, 12f, 12f, 0.45f); break;
                case BLUETOOTH:
                    path.moveTo(11,2); path.lineTo(18,7); path.lineTo(6,17); path.moveTo(11,22);
                    path.lineTo(18,17); path.lineTo(6,7); path.moveTo(11,2); path.lineTo(11,22);
                    c.drawPath(path,paint); break;
                case BATTERY:
                    c.drawRoundRect(2,6,20,18,2,2,paint); line(c,22,10,22,14); break;
                case PLAY: path.moveTo(8,4);path.lineTo(20,12);path.lineTo(8,20);path.close();
                    c.drawPath(path,paint); break;
                case PAUSE: line(c,8,5,8,19); line(c,16,5,16,19); break;
                case STOP: c.drawRoundRect(5,5,19,19,2,2,paint); break;
                case SEARCH: c.drawCircle(10,10,6,paint); line(c,14.5f,14.5f,21,21); break;
                case SAVE:
                    path.moveTo(5,3); path.lineTo(17,3); path.lineTo(21,7); path.lineTo(21,21);
                    path.lineTo(3,21); path.lineTo(3,3); path.close(); c.drawPath(path,paint);
                    c.drawRect(7,3,16,9,paint); c.drawRect(7,14,17,21,paint); break;
                case ARROW:
                    line(c,4,12,20,12); line(c,14,6,20,12); line(c,14,18,20,12); break;
                case HELP:
                    c.drawCircle(12,12,9,paint); path.moveTo(9,8); path.cubicTo(10,5,16,6,15,10);
                    path.cubicTo(15,11,12,12,12,14); c.drawPath(path,paint); c.drawPoint(12,17,paint); break;
                case ADJUST:
                    line(c,3,6,21,6); line(c,3,12,21,12); line(c,3,18,21,18);
                    c.drawCircle(8,6,2,paint); c.drawCircle(16,12,2,paint); c.drawCircle(10,18,2,paint); break;
                case SETTINGS:
                    c.drawCircle(12,12,7,paint); c.drawCircle(12,12,2.7f,paint);
                    // Eight spokes, one every 45 degrees, run from the outer ring at radius 7 out
                    // to radius 9.5 around the center at 12,12.
                    for(int i=0;i<8;i++){double a=i*Math.PI/4;line(c,(float)Math.cos(a)*7+12,
                            (float)Math.sin(a)*7+12,(float)Math.cos(a)*9.5f+12,
                            (float)Math.sin(a)*9.5f+12);} break;
                case WATCH:
                    c.drawRoundRect(5,6,19,18,4,4,paint); line(c,8,2,16,2); line(c,8,2,7,6);
                    line(c,16,2,17,6); line(c,8,22,16,22); line(c,8,22,7,18); line(c,16,22,17,18);
                    line(c,12,9,12,12); line(c,12,12,15,14); break;
                case LANGUAGE: c.drawCircle(12,12,9,paint); c.drawOval(8,3,16,21,paint);
                    line(c,3,12,21,12); line(c,5,7,19,7); line(c,5,17,19,17); break;
                case UPDATE:
                    // Angles are in degrees clockwise from three o'clock; starting at 30 and
                    // sweeping 285 leaves a 45-degree gap near the top right, where the arrowhead
                    // lines meet.
                    c.drawArc(3,3,21,21,30,285,false,paint); line(c,19,3,19,8); line(c,19,8,14,8);
                    line(c,12,9,12,17); line(c,9,14,12,17); line(c,15,14,12,17); break;
                case LICENSE:
                    c.drawRoundRect(3,5,21,19,3,3,paint); c.drawCircle(8,10,2,paint);
                    line(c,6,15,10,15); line(c,14,9,18,9); line(c,14,13,18,13); break;
                case TOPSPIN: case SLICE:
                    // Both spins share one arc, and SLICE starts 180 degrees later with its
                    // arrowhead at the opposite corner, making it the mirror of TOPSPIN.
                    c.drawCircle(12,12,4,paint);c.drawArc(3,3,21,21,kind==TOPSPIN?30:210,270,false,paint);
                    if(kind==TOPSPIN){line(c,17,3,21,5);line(c,21,5,20,9);}
                    else {line(c,7,21,3,19);line(c,3,19,4,15);} break;
                case FLAT: line(c,3,12,21,12);line(c,16,7,21,12);line(c,16,17,21,12); break;
                case PERSON: c.drawCircle(12,5,3,paint); line(c,12,8,12,16); line(c,5,11,19,11);
                    line(c,12,16,7,22); line(c,12,16,17,22); break;
                case SHARE: c.drawCircle(5,12,3,paint); c.drawCircle(19,5,3,paint);
                    c.drawCircle(19,19,3,paint); line(c,8,11,16,6); line(c,8,13,16,18); break;
                case DELETE: c.drawRoundRect(6,6,18,22,2,2,paint); line(c,3,5,21,5); line(c,9,2,15,2);
                    line(c,10,10,10,18); line(c,14,10,14,18); break;
                case CHEVRON_UP: case CHEVRON_DOWN:
                    // y is the chevron's tip and z the height of both arms, so CHEVRON_UP puts the
                    // tip at 9 above arms at 15, and CHEVRON_DOWN swaps them.
                    float y=kind==CHEVRON_UP?9:15, z=kind==CHEVRON_UP?15:9;
                    path.moveTo(5,z); path.lineTo(12,y); path.lineTo(19,z); c.drawPath(path,paint); break;
            }
            // Restores the canvas saved before the translate and scale, so the host view's later
            // drawing is not shifted or scaled.
            c.restoreToCount(save);
        }
        private void line(Canvas c,float x1,float y1,float x2,float y2){c.drawLine(x1,y1,x2,y2,paint);}
        /**
         * Alpha and color filter are applied to the shared paint, and invalidateSelf asks the host
         * to redraw with the change.
         */
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
        /**
         * Only the strokes are painted and the rest of the bounds stays transparent, so the
         * drawable reports itself as translucent.
         */
        @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
    }
}
