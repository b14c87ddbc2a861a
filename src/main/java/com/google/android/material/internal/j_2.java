package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

/**
 * Measures text with one shared TextPaint and caches the last width until something marks it
 * dirty.
 */
public class j_2 {
  public interface b_2 {
    int[] getState();

    void a();

    boolean onStateChange(int[] state);
  }

  /**
   * Both paths mark the cached width dirty and notify the callback. A true skip flag leaves the
   * cache and callback untouched.
   */
  private TextAppearanceFontCallback b = new TextAppearanceFontCallback() {
    public void onFontRetrieved(Typeface typeface, boolean skip) {
      if (skip)
        return; 
      j_2.this.d = true;
      j_2.b_2 callback = j_2.this.e.get();
      if (callback != null)
        callback.a(); 
    }

    public void onFontRetrievalFailed(int reason) {
      j_2.this.d = true;
      j_2.b_2 callback = j_2.this.e.get();
      if (callback != null)
        callback.a(); 
    }
  };

  /**
   * Held weakly, so this object never keeps the callback alive; every use checks for null.
   */
  private WeakReference<b_2> e = new WeakReference<>(null);

  private float c;

  private boolean d = true;

  private final TextPaint a = new TextPaint(1);

  private TextAppearance f;

  private float c(CharSequence text) {
    return (text == null) ? 0.0F : this.a.measureText(text, 0, text.length());
  }

  public j_2(b_2 callback) {
    g(callback);
  }

  public TextAppearance d() {
    return this.f;
  }

  public TextPaint e() {
    return this.a;
  }

  /**
   * While the cache is clean, the argument is ignored: a different string returns the old width
   * until i(true) or an appearance change.
   */
  public float f(String text) {
    if (!this.d)
      return this.c; 
    this.c = c(text);
    this.d = false;
    return this.c;
  }

  public void j(Context context) {
    this.f.updateDrawState(context, this.a, this.b);
  }

  public void g(b_2 callback) {
    this.e = new WeakReference<>(callback);
  }

  public void h(TextAppearance appearance, Context context) {
    // Setting the same instance again does nothing, not even a callback notification.
    if (this.f != appearance) {
      this.f = appearance;
      if (appearance != null) {
        appearance.updateMeasureState(context, this.a, this.b);
        b_2 callback = this.e.get();
        if (callback != null)
          this.a.drawableState = callback.getState(); 
        appearance.updateDrawState(context, this.a, this.b);
        this.d = true;
      } 
      b_2 callback = this.e.get();
      if (callback != null) {
        callback.a();
        callback.onStateChange(callback.getState());
      } 
    } 
  }

  public void i(boolean dirty) {
    this.d = dirty;
  }
}
