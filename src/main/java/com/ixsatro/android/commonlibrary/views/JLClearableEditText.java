/*
 * A clearable EditText that switches between two asset fonts: one while it holds text and another
 * while it is empty. Both paths default to the same regular font and can be overridden by the font
 * and hintFont attributes. The constructors pick the starting font from the current or XML text,
 * and a TextWatcher swaps fonts whenever the content crosses between empty and non-empty. Loaded
 * typefaces are cached in JLApplication.mTypeFaces by asset path.
 */
package com.ixsatro.android.commonlibrary.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.ixsatro.android.commonlibrary.R;
import com.ixsatro.android.commonlibrary.base.JLApplication;

import org.droidparts.widget.ClearableEditText;

public class JLClearableEditText extends ClearableEditText {

 private String font = "fonts/ProximaNova-Regular.otf";
 private String hintFont = "fonts/ProximaNova-Regular.otf";

 public JLClearableEditText(Context context) {
  super(context);
  // This constructor has no attributes, so it decides from whatever text the superclass already
  // holds.
  if (getText() != null && getText().length() > 0)
   setFont(font);
  else
   setFont(hintFont);
  addTextWatcher();
 }

 public JLClearableEditText(Context context, AttributeSet attrs) {
  super(context, attrs);

  // Attributes are read first so the font chosen below uses any XML override of font or hintFont.
  readAttributes(context, context.obtainStyledAttributes(attrs, R.styleable.TextView));

  // The android:text attribute is read through a separate one-entry TypedArray, so index 0 is that
  // attribute; a missing text gives null and the hint font.
  TypedArray attributes = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });

  CharSequence text = attributes.getText(0);

  if (text != null && text.length() > 0)
   setFont(font);
  else {
   setFont(hintFont);
  }

  addTextWatcher();
 }

 private void addTextWatcher() {
  this.addTextChangedListener(new TextWatcher() {
   // Stores, before each edit, whether the field was empty, so afterTextChanged can tell a
   // transition from an ordinary edit.
   boolean wasEmpty = true;

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    wasEmpty = s.length() < 1;
   }

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {
   }

   @Override
   public void afterTextChanged(Editable s) {
    // Only transitions switch fonts: deleting the last character of "a" gives wasEmpty false and
    // length 0, so the hint font is set, while typing "b" after "a" changes nothing.
    if (s.length() == 0 && !wasEmpty) {
     setFont(hintFont);
    }
    else if (s.length() > 0 && wasEmpty) {
     setFont(font);
    }
   }
  });
 }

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

 /**
  * Only non-null attribute strings replace the defaults; no font is loaded here, only the paths
  * are stored.
  */
 private void readAttributes(Context context, TypedArray attributes) {
  int numberOfAttributes = attributes.getIndexCount();

  for (int i = 0; i < numberOfAttributes; i++) {
   int attribute = attributes.getIndex(i);

   if (attribute == R.styleable.TextView_font) {
    if (attributes.getString(attribute) != null)
     this.font = attributes.getString(attribute);
   }
   else if (attribute == R.styleable.TextView_hintFont) {
    if (attributes.getString(attribute) != null)
     this.hintFont = attributes.getString(attribute);
   }
  }
 }
}
