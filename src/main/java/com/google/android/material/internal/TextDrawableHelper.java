/*
 * Measures text and keeps a TextPaint styled by a TextAppearance for a drawable that owns this
 * helper. The measured width is cached and measured again only after it is marked dirty, either by
 * an appearance change, a font load, or setTextWidthDirty. The delegate is held weakly and is told
 * through onTextSizeChange when the font or appearance changes. Calls must set an appearance
 * before updateTextPaintDrawState.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

public class TextDrawableHelper {
  public interface TextDrawableDelegate {
    int[] getState();

    void onTextSizeChange();

    boolean onStateChange(int[] state);
  }

  /**
   * Fonts can arrive asynchronously, so each result (unless skipped) dirties the cached width and
   * asks the delegate to re-measure.
   */
  private TextAppearanceFontCallback fontCallback = new TextAppearanceFontCallback() {
    public void onFontRetrieved(Typeface typeface, boolean skip) {
      if (skip)
        return; 
      textWidthDirty = true;
      TextDrawableDelegate callback = delegate.get();
      if (callback != null)
        callback.onTextSizeChange(); 
    }

    public void onFontRetrievalFailed(int reason) {
      textWidthDirty = true;
      TextDrawableDelegate callback = delegate.get();
      if (callback != null)
        callback.onTextSizeChange(); 
    }
  };

  /**
   * Starts as an empty reference, so get() returns null until a delegate is set, and the owner is
   * not kept alive by this helper.
   */
  private WeakReference<TextDrawableDelegate> delegate = new WeakReference<>(null);

  private float textWidth;

  /**
   * Starts true, so the first getTextWidth call always measures.
   */
  private boolean textWidthDirty = true;

  private final TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

  private TextAppearance textAppearance;

  private float calculateTextWidth(CharSequence text) {
    return (text == null) ? 0.0F : this.textPaint.measureText(text, 0, text.length());
  }

  public TextDrawableHelper(TextDrawableDelegate callback) {
    setDelegate(callback);
  }

  public TextAppearance getTextAppearance() {
    return this.textAppearance;
  }

  public TextPaint getTextPaint() {
    return this.textPaint;
  }

  /**
   * While the cache is clean, the argument is ignored: a different string returns the old width
   * until setTextWidthDirty(true) or an appearance change.
   */
  public float getTextWidth(String text) {
    if (!this.textWidthDirty)
      return this.textWidth; 
    this.textWidth = calculateTextWidth(text);
    this.textWidthDirty = false;
    return this.textWidth;
  }

  public void updateTextPaintDrawState(Context context) {
    // textAppearance is null until setTextAppearance is given a non-null appearance, so that call
    // must come first.
    this.textAppearance.updateDrawState(context, this.textPaint, this.fontCallback);
  }

  public void setDelegate(TextDrawableDelegate callback) {
    this.delegate = new WeakReference<>(callback);
  }

  public void setTextAppearance(TextAppearance appearance, Context context) {
    // Passing the same instance again does nothing.
    if (this.textAppearance != appearance) {
      this.textAppearance = appearance;
      if (appearance != null) {
        appearance.updateMeasureState(context, this.textPaint, this.fontCallback);
        TextDrawableDelegate callback = this.delegate.get();
        // The drawable's state goes into the paint before updateDrawState, so state-dependent text
        // colours match the current state.
        if (callback != null)
          this.textPaint.drawableState = callback.getState(); 
        appearance.updateDrawState(context, this.textPaint, this.fontCallback);
        this.textWidthDirty = true;
      } 
      TextDrawableDelegate callback = this.delegate.get();
      if (callback != null) {
        callback.onTextSizeChange();
        callback.onStateChange(callback.getState());
      } 
    } 
  }

  public void setTextWidthDirty(boolean dirty) {
    this.textWidthDirty = dirty;
  }
}
