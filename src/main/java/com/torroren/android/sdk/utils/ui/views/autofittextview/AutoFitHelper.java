/*
 * Shrinks the text of an AppCompatTextView so it fits the view's content width within its line
 * limit, never going below a minimum size. attach builds the helper from the view and its XML
 * attributes. When fitting is enabled, it registers text and layout listeners that call autofit on
 * every change. autofit copies the view's paint and checks whether the text overflows at the
 * maximum size; if so, it runs the recursive binary search in findBestTextSize. It then clamps to
 * the minimum, applies the size and notifies size listeners. The resizing flag marks sizes set by
 * autofit itself so that setRawTextSize ignores them.
 */
package com.torroren.android.sdk.utils.ui.views.autofittextview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.torroren.android.elsewedy.R;
import com.torroren.android.resources.ResourceIds;

import java.util.ArrayList;

class AutoFitHelper {

    private AppCompatTextView textView;
    /**
     * Scratch paint reused for measuring, so the view's own paint is never resized during the
     * search.
     */
    private TextPaint textPaint;

    private TextWatcher textWatcher = new TextChangeListener();
    private View.OnLayoutChangeListener layoutListener = new LayoutChangeListener();

    private boolean enabled;
    /**
     * True only while autofit runs.
     */
    private boolean resizing;

    private float minTextSize;
    private float maxTextSize;
    private float precision;
    /**
     * Size in px that the view had; it is restored when fitting is switched off.
     */
    private float currentTextSize;

    private int maxLines;
    private ArrayList<OnTextSizeChangeListener> sizeListeners;

    /**
     * Binary search between min and max (px) for a size at which the text wraps to exactly
     * maxLines lines, with the widest line as close to width as precision allows. Each call tries
     * the midpoint and recurses into the lower or upper half. For min 0 and max 40 it tries 20; if
     * that is too wide it tries 10, then 15, and so on until the range is under precision, then
     * returns the lower bound.
     */
    private static float findBestTextSize(CharSequence charSequence,
                                          TextPaint textPaint,
                                          float width,
                                          int maxLines,
                                          float min,
                                          float max,
                                          float precision,
                                          DisplayMetrics displayMetrics) {

        float fontSize = (max + min) / 2;

        // COMPLEX_UNIT_PX leaves the value unchanged, so fontSize is applied as pixels.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, fontSize, displayMetrics));

        int lineCount = 1;
        StaticLayout layout = null;

        // Single-line text needs no layout: its line count stays 1, and only its measured width is
        // checked below.
        if (maxLines != 1) {
            layout = new StaticLayout(charSequence, textPaint, (int) width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
            lineCount = layout.getLineCount();
        }

        if (lineCount > maxLines) {
            // Too many lines of text, step down if possible.
            // Stop once the search range is below the precision.
            if (max - min < precision) return min;

            return findBestTextSize(charSequence, textPaint, width, maxLines, min, fontSize, precision, displayMetrics);
        } else if (lineCount < maxLines) {
            // Fewer lines than allowed, step up.
            return findBestTextSize(charSequence, textPaint, width, maxLines, fontSize, max, precision, displayMetrics);
        } else {
            float maxLineWidth = 0;

            if (maxLines == 1) {
                maxLineWidth = textPaint.measureText(charSequence, 0, charSequence.length());
            } else {
                // The widest wrapped line decides whether the size is too large.
                for (int i = 0; i < lineCount; i++) {
                    if (layout.getLineWidth(i) > maxLineWidth) {
                        maxLineWidth = layout.getLineWidth(i);
                    }
                }
            }

            if (max - min < precision) return min;

            // Step down while the widest line is too wide, step up while it is narrower.
            if (maxLineWidth > width) {
                return findBestTextSize(charSequence, textPaint, width, maxLines, min, fontSize, precision, displayMetrics);
            } else if (maxLineWidth < width) {
                return findBestTextSize(charSequence, textPaint, width, maxLines, fontSize, max, precision, displayMetrics);
            } else {
                // An exact width match ends the search at the midpoint.
                return fontSize;
            }
        }
    }

    /**
     * Starts with the view's current size as the upper bound, a minimum of 8 scaled pixels (16 px
     * at scaled density 2) and a precision of half a pixel.
     */
    private AutoFitHelper(AppCompatTextView textView) {
        Resources resources = textView.getContext().getResources();
        float scaledDensity = resources.getDisplayMetrics().scaledDensity;

        this.textView = textView;

        textPaint = new TextPaint();

        float textSize = textView.getTextSize();

        if (currentTextSize != textSize) {
            this.currentTextSize = textSize;
        }

        TransformationMethod transformationMethod = textView.getTransformationMethod();

        // A single-line transformation forces maxLines to 1, which selects the width-only path
        // during fitting.
        if (transformationMethod != null && transformationMethod instanceof SingleLineTransformationMethod) {
            maxLines = 1;
        } else {
            maxLines = textView.getMaxLines();
        }

        minTextSize = 8 * scaledDensity;
        maxTextSize = currentTextSize;
        precision = 0.5f;
    }

    /**
     * The enabled field starts false, so listeners are registered and a first fit runs only when
     * enabled resolves to true. Attributes missing from the XML keep the constructor defaults.
     */
    public static AutoFitHelper attach(AppCompatTextView textView, AttributeSet attrs, int defStyle) {
        boolean enabled = true;
        AutoFitHelper autoFitHelper = new AutoFitHelper(textView);

        if (attrs != null) {
            Context context = textView.getContext();

            // The default minimum is truncated to whole pixels here, so 16.5 px becomes 16.
            int minSize = (int) autoFitHelper.minTextSize;
            float precision = autoFitHelper.precision;

            TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.themeAttrs, defStyle, 0);

            enabled = typedArray.getBoolean(R.styleable.AutofitTextView_sizeToFit, true);
            minSize = typedArray.getDimensionPixelSize(R.styleable.AutofitTextView_minTextSize, minSize);
            precision = typedArray.getFloat(R.styleable.AutofitTextView_precision, precision);

            typedArray.recycle();

            Resources resources = Resources.getSystem();

            if (context != null) {
                resources = context.getResources();
            }

            float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, minSize, resources.getDisplayMetrics());

            // Each changed setting triggers its own fit.
            if (size != autoFitHelper.minTextSize) {
                autoFitHelper.minTextSize = size;
                autoFitHelper.autofit();
            }

            if (autoFitHelper.precision != precision) {
                autoFitHelper.precision = precision;
                autoFitHelper.autofit();
            }
        }

        if (autoFitHelper.enabled != enabled) {
            autoFitHelper.enabled = enabled;

            if (enabled) {
                autoFitHelper.textView.addTextChangedListener(autoFitHelper.textWatcher);
                autoFitHelper.textView.addOnLayoutChangeListener(autoFitHelper.layoutListener);
                autoFitHelper.autofit();
            } else {
                autoFitHelper.textView.removeTextChangedListener(autoFitHelper.textWatcher);
                autoFitHelper.textView.removeOnLayoutChangeListener(autoFitHelper.layoutListener);
                autoFitHelper.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, autoFitHelper.currentTextSize);
            }
        }

        return autoFitHelper;
    }

    /**
     * Fits only when the line limit is bounded and the view has a positive content width. Before
     * the first layout it changes nothing, and no listener is called.
     */
    private void autofit() {
        AppCompatTextView textView = this.textView;

        float previousTextSize = textView.getTextSize();

        // Set before setTextSize is called, so setRawTextSize skips the sizes this method applies.
        resizing = true;
        float minTextSize = this.minTextSize;
        float maxTextSize = this.maxTextSize;

        int maxLines = this.maxLines;

        float precision = this.precision;

        // Only views with a bounded number of lines are resized.
        if (maxLines > 0 && maxLines != Integer.MAX_VALUE) {
            int targetWidth = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();

            if (targetWidth > 0) {
                CharSequence text = textView.getText();
                TransformationMethod transformationMethod = textView.getTransformationMethod();

                // Measures the text as it is displayed, after the view's transformation.
                if (transformationMethod != null) {
                    text = transformationMethod.getTransformation(text, textView);
                }

                Context context = textView.getContext();

                Resources resources = Resources.getSystem();

                if (context != null) {
                    resources = context.getResources();
                }

                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                TextPaint paint = textPaint;

                // Copies font and style from the view, then measures at the upper bound.
                paint.set(textView.getPaint());
                paint.setTextSize(maxTextSize);

                // The search runs only when the text overflows at the maximum size; otherwise
                // maxTextSize is applied as is.
                if ((maxLines == 1) && (paint.measureText(text, 0, text.length()) > targetWidth)) {
                    maxTextSize = findBestTextSize(text, paint, targetWidth, maxLines, 0.0f, maxTextSize, precision, displayMetrics);
                } else {
                    paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, maxTextSize, displayMetrics));
                    StaticLayout layout = new StaticLayout(text, paint, targetWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
                    int lineCount = layout.getLineCount();

                    if (lineCount > maxLines) {
                        maxTextSize = findBestTextSize(text, paint, targetWidth, maxLines, 0.0f, maxTextSize, precision, displayMetrics);
                    }
                }

                // The search can go as low as 0, so the result is raised here, and the applied
                // size is never below minTextSize.
                if (maxTextSize < minTextSize) {
                    maxTextSize = minTextSize;
                }

                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
            }
        }

        resizing = false;

        float newTextSize = textView.getTextSize();

        // Listeners hear only real changes, new size first.
        if (newTextSize != previousTextSize && sizeListeners != null) {
            for (OnTextSizeChangeListener listener : sizeListeners) {
                listener.onTextSizeChange(newTextSize, previousTextSize);
            }
        }
    }

    /**
     * Records a size requested from outside as pixels, e.g. 14 sp at scaled density 2 is 28 px; it
     * does not trigger a fit.
     */
    public void setRawTextSize(int unit, float size) {
        if (resizing) {
            return;
        }

        Context context = textView.getContext();

        Resources resources = Resources.getSystem();

        if (context != null) {
            resources = context.getResources();
        }

        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        float sizePx = TypedValue.applyDimension(unit, size, displayMetrics);

        if (currentTextSize != sizePx) {
            currentTextSize = sizePx;
        }
    }

    /**
     * The list is created on first use, and a listener added twice is called twice. Returns this
     * for chaining.
     */
    public AutoFitHelper addSizeListener(OnTextSizeChangeListener listener) {
        if (sizeListeners == null) {
            sizeListeners = new ArrayList<>();
        }

        sizeListeners.add(listener);

        return this;
    }

    /**
     * Refits only when the limit actually changes.
     */
    public AutoFitHelper setMaxLines(int lines) {
        if (maxLines != lines) {
            maxLines = lines;
            autofit();
        }

        return this;
    }

    public interface OnTextSizeChangeListener {
        void onTextSizeChange(float textSize, float oldTextSize);
    }

    private class TextChangeListener implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Each text edit refits the text.
            autofit();
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    }

    private class LayoutChangeListener implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Bounds changes alter the content width, so the text is refitted.
            autofit();
        }
    }
}
