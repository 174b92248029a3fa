/*
 * An EditText bound to an SVGTextareaElement. Each text change writes the text and the measured
 * size back into the element and asks the DrawCallback to redraw the layer. refresh copies the
 * element's colour, size, typeface and text into the view. onDraw paints the text twice: first an
 * optional outline, then the fill.
 */
package com.belrazo.binder.ui.annotation.pageview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgSignTextElement;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.page.sign.SignUtils;

public class MovableEditText extends EditText {

    private SVGTextareaElement element;

    private DrawCallback drawCallback;

    public MovableEditText(Context context, SVGTextareaElement element, DrawCallback drawCallback) {
        super(context);
        this.element = element;
        this.drawCallback = drawCallback;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.setPadding(0, 0, 0, 0);
        // The fields are already set at this point, so this setText runs onTextChanged and writes
        // the size back into the element; changes fired from the super constructor see a null
        // element and are skipped by the null check below.
        setText(element.getContents());
    }

    public void refresh() {
        setTextColor(element.getFillColor());
        setTextSize(TypedValue.COMPLEX_UNIT_PX, element.getWeight());
        setTypeface(element.getTypeface());
        setText(element.getContents());
        // The selection is posted so that the cursor moves to the end after the new text has been
        // applied.
        post(new Runnable() {
            @Override
            public void run() {
                setSelection(getText().length());
            }
        });
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (element != null) {
            if (!TextUtils.isEmpty(getText()) && !SignUtils.isSignElement(element.getElementType())) {
                int extraSpace = 50;
                // measure(0,0) asks for the unconstrained size. For example, a measured width of
                // 120 px gives an element width of 170 px. Empty text and sign elements keep their
                // size.
                measure(0,0);
                element.setWidth(getMeasuredWidth() + extraSpace);
                element.setHeight(getMeasuredHeight());
            }
            element.setContents(getText() == null ? "" : getText().toString());
            // sign text element type
            if (element.getElementType() == 90) {
                ((SvgSignTextElement)element).adjustSize();
            }

            drawCallback.invalidateDrawLayer();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        // The element weight is used as the pixel text size on every draw.
        paint.setTextSize(element.getWeight());
        // The outline pass is drawn first so that the fill pass lands on top of it. It needs a
        // stroke colour that is neither null nor Integer.MIN_VALUE, and a positive width.
        if (element.getStrokeColor() != null && element.getStrokeColor() != Integer.MIN_VALUE
                && element.getStrokeWidth() > 0)
        {
            setTextColor(element.getStrokeColor());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(element.getStrokeWidth());
            super.onDraw(canvas);
        }
        setTextColor(element.getFillColor());
        if (SignUtils.isSignElement(element.getElementType())) {
            // In the SIGN_NOW stage the fill of a sign element is transparent, so only the
            // outline, if any, shows.
            if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN_NOW) {
                setTextColor(Color.TRANSPARENT);
            }
            setGravity(Gravity.CENTER_VERTICAL);
        }
        paint.setStyle(Paint.Style.FILL);
        // The paint is set back to fill with zero width, so the next outline pass starts from a
        // known state.
        paint.setStrokeWidth(0);
        super.onDraw(canvas);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The keyboard's action key is forced to Done.
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;
        return super.onCreateInputConnection(outAttrs);
    }
}
