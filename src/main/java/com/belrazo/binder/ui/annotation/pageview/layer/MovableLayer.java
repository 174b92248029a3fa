/*
 * Hosts one in-place text editor over a page so an SVG textarea element can be edited. The
 * gesture, undo/redo and matrix callbacks do nothing, so the layer only acts through
 * startEditText, refreshEditText and doneEdit. startEditText replaces any earlier editor, places
 * it at the element's coordinates and shows the keyboard 300 ms later. Pressing Done copies the
 * text into the element and calls drawCallback. setDrawCallback must come before startEditText,
 * and so must setPageControl outside the SIGN and SIGN_NOW stages. doneEdit hides the keyboard,
 * removes the editor and hides the whole layer.
 */
package com.belrazo.binder.ui.annotation.pageview.layer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgElement;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.annotation.pageview.control.IPageControl;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.DrawCallback;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.SelectCallback;
import com.belrazo.binder.ui.annotation.pageview.undo.Undoable;
import com.belrazo.binder.ui.annotation.pageview.widget.MovableEditText;
import com.belrazo.binder.ui.page.sign.SignUtils;
import com.belrazo.core.R;

import java.util.List;

public class MovableLayer extends FrameLayout implements ILayer, Undoable, ILayer.MatrixListener, IMovableLayer {

	/**
	 * The editor currently attached, or null before the first startEditText; doneEdit removes the
	 * view from the layer but does not clear this reference.
	 */
	private MovableEditText editText;
	/**
	 * Element being edited: refreshEditText reads its position and size, and the Done action
	 * writes the typed text back into it.
	 */
	private SVGTextareaElement textElement;
	private DrawCallback drawCallback;
	private IPageControl pageControl;

	public MovableLayer(Context context) {
		super(context);
	}

	public MovableLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MovableLayer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public MovableLayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Each gesture callback returns false, so this layer never consumes scale, scroll, double-tap,
	 * rotate or single-tap events.
	 */
	@Override
	public boolean scaleTo(float x, float y, float scaleFactor, float totalFactor) {
		return false;
	}

	@Override
	public boolean scrollBy(float x, float y) {
		return false;
	}

	@Override
	public boolean doubleTap(float x, float y) {
		return false;
	}

	@Override
	public boolean rotate(int degrees) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(float x, float y) {
		return false;
	}

	@Override
	public void onScaleBegin() {
	}

	@Override
	public void onScaleEnd() {
	}

	@Override
	public void setPageSize(float width, float height) {
	}

	/**
	 * Undo and redo have no effect in this layer; text reaches the element only through the Done
	 * action.
	 */
	@Override
	public void undo(int state, SvgElement element) {
	}

	@Override
	public void undo(int state, List<SvgElement> list) {
	}

	@Override
	public void redo(int state, SvgElement element) {
	}

	@Override
	public void redo(int state, List<SvgElement> list) {
	}

	@Override
	public void setSelectCallback(SelectCallback callback) {

	}

	@Override
	public void setDrawCallback(DrawCallback callback) {
		this.drawCallback = callback;
	}

	/**
	 * The editor is placed from the element's own x/y in refreshEditText, not through the display
	 * matrix, so matrix changes are ignored.
	 */
	@Override
	public void onDisplayMatrixChanged(Matrix matrix) {
	}

	@Override
	public void startEditText(SVGTextareaElement element) {
		//  enable focus
		setFocusableInTouchMode(true);
		setFocusable(true);
		// FOCUS_BEFORE_DESCENDANTS lets the layer take focus ahead of its children, so the new
		// editor is not focused while it is being set up.
		setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		requestFocus();

		//  remove the previous edit text
		if (editText != null) {
			removeView(editText);
			editText = null;
		}

		//  new text
		textElement = element;

		//options edit text
		editText = new MovableEditText(getContext(), element, drawCallback);
		// Set the EditText's background
		editText.setBackgroundResource(android.R.color.transparent);
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Keeps an empty editor at least 10 px wide so it still has a width before any text is
		// typed.
		editText.setMinWidth(10);
		// Sign elements get a single white line, vertically centred and at least as wide as the
		// element; they have no background in the SIGN_NOW stage and the sign focus drawable
		// otherwise.
		if (SignUtils.isSignElement(textElement.getElementType())) {
			if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN_NOW) {
				editText.setBackgroundDrawable(null);
			} else {
				editText.setBackgroundResource(R.drawable.sign_localsigned_focus);
			}
			editText.setSingleLine(true);
			editText.setTextColor(Color.WHITE);
			editText.setMinWidth((int) textElement.getWidth());
			editText.setGravity(Gravity.CENTER_VERTICAL);
		}

		// Margins are not set here; refreshEditText sets them after addView, because it reads the
		// params back from editText.getLayoutParams().
		final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);

		//  handle done
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action saves the text, notifies drawCallback and hides the
				// keyboard; returning false for any other action leaves it to default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					textElement.setContents(editText.getText().toString());
					drawCallback.onDrawFinished();

					((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
							.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		addView(editText, lp);

		refreshEditText();
		// Focus is dropped now and requested again in the delayed runnable together with
		// showSoftInput, so the request happens only after this method has returned and the view
		// has been added.
		editText.clearFocus();
		clearFocus();
		postDelayed(new Runnable() {

			@Override
			public void run() {
				editText.requestFocus();
				editText.setCursorVisible(true);
				((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
						.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
			}

		}, 300);

		//  no text style selector in sign stages 2 and 4
		if (AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN
				|| AnnotationDataMgr.getInstance().getSignStage() == AnnotationDataMgr.SignStage.SIGN_NOW) {
		} else {
			pageControl.showTextStyleSelectView(textElement.getTextTagData(), textElement.getX(), 0f);
		}
	}

	@Override
	public void refreshEditText() {
		// Does nothing before the first startEditText. Margins are the element's coordinates
		// truncated to int, e.g. x 120.7 gives leftMargin 120; sign elements also take the
		// element's height.
		if (editText != null) {
			final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) editText.getLayoutParams();
			lp.leftMargin = (int) textElement.getX();
			lp.topMargin = (int) textElement.getY();
			if (SignUtils.isSignElement(textElement.getElementType())) {
				editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				lp.height = (int) textElement.getHeight();
			}
			editText.refresh();
		}
	}

	@Override
	public void doneEdit() {
		if (editText != null) {
			((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(editText.getWindowToken(), 0);

			removeView(editText);
			pageControl.hideTextStyleSelectView();
		}

		// The layer is hidden even when no editor exists; startEditText never changes visibility,
		// so whoever reopens the editor must make the layer visible again.
		this.setVisibility(View.GONE);
	}

	@Override
	public void setPageControl(IPageControl pageControl) {
		this.pageControl = pageControl;
	}
}
