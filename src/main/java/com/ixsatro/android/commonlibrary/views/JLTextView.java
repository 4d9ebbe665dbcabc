/*
 * A TextView that applies an asset font, the regular one by default or another given by the font
 * attribute, through a shared cache in JLApplication.mTypeFaces keyed by asset path. An underline
 * attribute can also turn on the underline paint flag.
 */
package com.ixsatro.android.commonlibrary.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixsatro.android.commonlibrary.R;
import com.ixsatro.android.commonlibrary.base.JLApplication;

public class JLTextView extends TextView {

 public JLTextView(Context context) {
  super(context);
  // Unlike the button and radio button, both constructors apply the default font.
  setFont("fonts/ProximaNova-Regular.otf");
 }

 public JLTextView(Context context, AttributeSet attrs) {
  super(context, attrs);
  // The default is applied before attributes are read so a font attribute, loaded later, replaces
  // it.
  setFont("fonts/ProximaNova-Regular.otf");

  readAttributes(context, context.obtainStyledAttributes(attrs, R.styleable.TextView));
 }

 /**
  * A cache miss loads and stores the Typeface, and a hit reuses it; a failed load keeps the
  * current typeface and skips the invalidate and layout calls.
  */
 public void setFont(String fontString) {
  try {
   if (JLApplication.mTypeFaces.get(fontString) == null) {
    Typeface font = Typeface.createFromAsset(getResources().getAssets(), fontString);

    if (font != null) {
     JLApplication.mTypeFaces.put(fontString, font);
     setTypeface(font);
    }
   }
   else
    setTypeface(JLApplication.mTypeFaces.get(fontString));
   invalidate();
   requestLayout();
  }
  catch (RuntimeException e) {
   // Font could not be loaded; keep the current typeface.
  }
 }

 private void readAttributes(Context context, TypedArray attributes) {
  int numberOfAttributes = attributes.getIndexCount();

  for (int i = 0; i < numberOfAttributes; i++) {
   int attribute = attributes.getIndex(i);

   if (attribute == R.styleable.TextView_font) {
    try {
     if (JLApplication.mTypeFaces.get(attributes.getString(attribute)) == null) {
      Typeface font = Typeface.createFromAsset(getResources().getAssets(), attributes.getString(attribute));

      if (font != null) {
       JLApplication.mTypeFaces.put(attributes.getString(attribute), font);
       setTypeface(font);
      }
     }
     else
      setTypeface(JLApplication.mTypeFaces.get(attributes.getString(attribute)));
    }
    catch (RuntimeException e) {
     // Font could not be loaded; keep the current typeface.
    }
   }
   else if (attribute == R.styleable.TextView_underline) {
    // A true value ORs in the underline flag; false leaves the paint flags as they were rather
    // than clearing an underline already set.
    boolean u = attributes.getBoolean(attribute, false);
    if (u)
     this.setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
   }
  }
 }
}
