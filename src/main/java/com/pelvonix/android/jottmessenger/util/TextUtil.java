/*
 * Static text helpers for the app's views. Two icon-font typefaces are loaded once at class
 * initialization and used to set view fonts or to span icon glyphs placed where "%s" placeholders
 * were. ">> name" markers become click spans, and media URLs are built from the stored user,
 * token, device id and app version. The class also hashes strings to hex SHA-256, converts between
 * px, dp and sp, capitalizes words, and tints an EditText cursor through reflection.
 */
package com.pelvonix.android.jottmessenger.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.util.strings.CustomTypefaceSpan;
import com.pelvonix.android.jottmessenger.util.strings.DeepLinkSpanConverter;
import com.pelvonix.android.jottmessenger.util.strings.JottTypefaceEnum;
import com.ixsatro.android.commonlibrary.networks.JLHost;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import org.droidparts.util.L;

public class TextUtil {

  public static final String JOTT_CHAR_AIRCHAT_LOGO = "E";
  public static final String JOTT_CHAR_AIRCHAT_OUTER_CIRCLE = "F";
  public static final String JOTT_CHAR_AIRCHAT_MID_CIRCLE = "G";
  public static final String JOTT_CHAR_AIRCHAT_INNER_CIRCLE = "H";

  public static final String JOTT_CHAR_ADD_CONTACT_DEFAULT = "r";
  public static final String JOTT_CHAR_ADD_CONTACT_ACTIVE = "q";
  public static final String JOTT_CHAR_IGNORE_CONTACT_DEFAULT = "h";
  public static final String JOTT_CHAR_IGNORE_CONTACT_ACTIVE = "g";
  public static final String JOTT_CHAR_SYNC_CONTACT = "t";

  public static final String JOTT_CHAR_SWITCH = "x";
  public static final String JOTT_CHAR_CAMERA = "d";
  public static final String JOTT_CHAR_GALLERY = "w";
  public static final String JOTT_CHAR_TIMER = "z";
  public static final String JOTT_CHAR_TIMER_5 = "A";
  public static final String JOTT_CHAR_TIMER_10 = "B";
  public static final String JOTT_CHAR_TIMER_15 = "C";
  public static final String JOTT_CHAR_TIMER_20 = "I";
  public static final String JOTT_CHAR_TIMER_NO_COUNT = "J";
  public static final String JOTT_CHAR_INVITE = "K";

  /**
   * Private Use Area code points; FLAT_CHAR_FLASH_ON is drawn with the flaticon typeface in
   * setFlatIconAutoFlash.
   */
  public static final String FLAT_CHAR_DRAW = "\uE000";
  public static final String FLAT_CHAR_DOWNLOAD = "\uE001";
  public static final String FLAT_CHAR_FLASH_ON = "\uE002";
  public static final String FLAT_CHAR_FLASH_OFF = "\uE003";
  public static final String FLAT_CHAR_TEXT = "\uE004";
  public static final String FLAT_CHAR_UNDO = "\uE005";

  /**
   * Loaded during static initialization, so Application.getAppContext() must already return a
   * context when TextUtil is first used; an exception from either load fails class initialization.
   */
  private static Typeface jottTypeFace = Typeface.createFromAsset(Application.getAppContext().getAssets(), "fonts/jott.ttf");
  private static Typeface flatIconTypeFace = Typeface.createFromAsset(Application.getAppContext().getAssets(), "fonts/flaticon.ttf");

  /**
   * The flag is ORed into the existing paint flags so other flags stay set; an empty argument list
   * does nothing.
   */
  public static void setJottIconFont(TextView... views) {
    for (TextView tv : views) {
      tv.setPaintFlags(tv.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
      tv.setTypeface(jottTypeFace);
    }
  }

  public static void setFlatIconFont(TextView... views) {
    for (TextView tv : views) {
      tv.setPaintFlags(tv.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
      tv.setTypeface(flatIconTypeFace);
    }
  }

   public static void setRegularFont(TextView... views) {
    for (TextView tv : views) {
      tv.setPaintFlags(tv.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
      tv.setTypeface(Typeface.SANS_SERIF);
    }
  }

  public static String getVideo(){
    String urlStr = JLHost.url("https://api.messenger.example/v1/chat/video");
    Log.d("stickerLoading","Image new url:"+urlStr);
    return urlStr;
  }

  /**
   * isImage selects the chat/image or chat/video path and must not be null, since it is unboxed.
   * An empty userId is sent as "0", and an empty stored token is replaced by the device id.
   */
  public static String getImage(Boolean isImage, String id, String groupId) {
    String urlStr = JLHost.url("https://api.messenger.example/v1/" + (isImage ? "chat/image" : "chat/video"));
    User me = UserPrefs.getInstance().getUser();

    String userId = ViewUtil.isEmpty(me.userId) ? "0" : me.userId;
    String deviceId = MiscUtil.getDeviceId();

    String token;
    if(ViewUtil.isEmpty(UserPrefs.getInstance().getToken())) {
      token = MiscUtil.getDeviceId();
    } else {
      token = UserPrefs.getInstance().getToken();
    }

    try {
      // Only userId and groupId are URL-encoded; deviceId, token, version and id are appended
      // exactly as given.
      urlStr += "?userId=" + URLEncoder.encode(userId, "UTF-8");
      urlStr += "&deviceId=" + deviceId;
      urlStr += "&token=" + token;
      urlStr += "&v=" + MiscUtil.getAndroidAppVersionName();
      urlStr += "&id=" + id;
      if(!isEmptyOrNull(groupId)) {
        urlStr += "&groupId=" + URLEncoder.encode(groupId, "UTF-8");
      }
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    // the url carries the session token, so only the media id is logged
    Log.d("stickerLoading","Image new url for id:"+id);
    return urlStr;
  }

  /**
   * Builds the same query as getImage, on the profile/media path, with the same "0" and device-id
   * fallbacks and no groupId; mediaId is appended unencoded.
   */
  public static String getProfileMedia(String mediaId) {
    String urlStr = JLHost.url("https://api.messenger.example/v1/profile/media");
    User me = UserPrefs.getInstance().getUser();

    String userId = ViewUtil.isEmpty(me.userId) ? "0" : me.userId;
    String deviceId = MiscUtil.getDeviceId();

    String token;
    if(ViewUtil.isEmpty(UserPrefs.getInstance().getToken())) {
      token = MiscUtil.getDeviceId();
    } else {
      token = UserPrefs.getInstance().getToken();
    }

    try {
      urlStr += "?userId=" + URLEncoder.encode(userId, "UTF-8");
      urlStr += "&deviceId=" + deviceId;
      urlStr += "&token=" + token;
      urlStr += "&v=" + MiscUtil.getAndroidAppVersionName();
      urlStr += "&id=" + mediaId;
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    // the url carries the session token, so only the media id is logged
    Log.d("ProfileMedia","Image new url for id:"+mediaId);
    return urlStr;
  }

  public static Typeface getTypeface() {
    return jottTypeFace;
  }

  public static Spannable getJottString(int resId, JottTypefaceEnum... chars) {
    String str = Application.getAppContext().getString(resId);
    return getJottString(str, chars);
  }

  /**
   * The span covers [0, 1), only the flash glyph, so the trailing "A" is drawn in the view's own
   * font.
   */
  public static void setFlatIconAutoFlash(TextView view) {
    SpannableStringBuilder builder = new SpannableStringBuilder(FLAT_CHAR_FLASH_ON + "A");
    CustomTypefaceSpan flatTypefaceSpan = new CustomTypefaceSpan(flatIconTypeFace);
    builder.setSpan(flatTypefaceSpan, 0, FLAT_CHAR_FLASH_ON.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    view.setText(builder);
  }

  /**
   * Scans for each two-character "%s" and replaces it in place with the next enum's str under the
   * jott typeface span. Scanning stops once every entry in chars is used, so any surplus "%s"
   * stays literal.
   */
  public static Spannable getJottString(String string, JottTypefaceEnum... chars) {
    SpannableStringBuilder builder = new SpannableStringBuilder(string);

    CustomTypefaceSpan jottTypefaceSpan = new CustomTypefaceSpan(jottTypeFace);

    int charIndex = 0;
    // The bound rereads builder.length() because each replacement changes it; with a one-character
    // str, "Tap %s now" shrinks from 10 to 9 characters, with the match at index 4.
    for (int i = 0; i + 2 <= builder.length() && charIndex < chars.length; i++) {
      CharSequence subSequence = builder.subSequence(i, i + 2);
      String s = subSequence.toString();
      if (s.equals("%s")) {
        builder.replace(i, i + 2, chars[charIndex].str);
        builder.setSpan(jottTypefaceSpan, i, i + chars[charIndex].str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        charIndex++;
      }
    }

    return builder;
  }

  /**
   * Linkify wraps each match of ">> " plus letters, digits and spaces in a URLSpan, and each of
   * those is then swapped for the converter's span with the same flags. Spaces are in the class,
   * so a match runs across words until another character or the end of the text.
   */
  public static Spannable linkDeepLinks(CharSequence original
      , DeepLinkSpanConverter deepLinkSpanConverter
      , View.OnClickListener clickListener) {
    Pattern deepLinkPattern = Pattern.compile(">> ([A-Za-z 0-9]+)");
    SpannableString result = new SpannableString(original);
    Linkify.addLinks(result, deepLinkPattern, "");
    URLSpan[] spans = result.getSpans(0, result.length(), URLSpan.class);
    int count = 0;
    for (URLSpan span : spans) {
      L.i("deepLink #" + count++ + " " + span.getURL());
      // skip the leading ">> " marker
      int start = result.getSpanStart(span) + 3;
      // The end stays put: for "see >> Help" the match spans [4, 11) and the click span covers [7,
      // 11), just "Help".
      int end = result.getSpanEnd(span);
      int flags = result.getSpanFlags(span);
      result.removeSpan(span);
      result.setSpan(deepLinkSpanConverter.convert(span, clickListener), start, end, flags);
    }
    return result;
  }


  /**
   * Hashes the bytes of id in the platform default charset and returns the digest as 64 lowercase
   * hex characters.
   */
  public static String SHA256(String id) throws NoSuchAlgorithmException {
    Log.d("IDDD", "id:"+id);
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    md.update(id.getBytes());

    byte byteData[] = md.digest();

    StringBuffer hexString = new StringBuffer();
    for (int i = 0; i < byteData.length; i++) {
      // Masking with 0xff stops negative bytes from sign-extending, so -1 gives "ff" rather than
      // "ffffffff"; a single digit such as "a" for 10 is padded to "0a".
      String hex = Integer.toHexString(0xff & byteData[i]);
      if (hex.length() == 1) hexString.append('0');
      hexString.append(hex);
    }
    Log.d("IDDD", "sha-256 id:"+hexString.toString());
    return hexString.toString();
  }


  /**
   * scaledDensity includes the user's font scale; at 3.0, 30 px is 10 sp. A null context returns
   * px unchanged.
   */
  public static float pixelsToSp(Context context, float px) {
    if (context != null) {
      float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
      return px / scaledDensity;
    }else {
      return px;
    }
  }

  /**
   * Uses densityDpi / 160, so 1 dp is 3 px at 480 dpi; a null context returns dp unchanged.
   */
  public static float dpToPixel(final float dp, Context context){
    if (context != null){
      final float scale = context.getResources().getDisplayMetrics().densityDpi/160f;
      return dp * scale;
    }else {
      return dp;
    }
  }

  /**
   * Inverse of dpToPixel, but here the context must be non-null.
   */
  public static float convertPixelsToDp(float px,Context context){
    Resources resources = context.getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    return px / (metrics.densityDpi / 160f);
  }

  /**
   * Only null and "" count as empty; a string of spaces does not.
   */
  public static boolean isEmptyOrNull(String data){
    return  data==null || data.equals("");
  }

  public static String capitalize(String str) {
    return capitalize(str, null);
  }

  /**
   * Applies Character.toTitleCase to the first character after each delimiter and leaves the rest
   * as they are, so "hello wORLD" becomes "Hello WORLD". A null or empty str, or an empty
   * delimiter array, is returned unchanged; null delimiters give delimLen -1, which passes that
   * check.
   */
  public static String capitalize(String str, char[] delimiters) {
    int delimLen = (delimiters == null ? -1 : delimiters.length);
    if (str == null || str.length() == 0 || delimLen == 0) {
      return str;
    }
    int strLen = str.length();
    StringBuffer buffer = new StringBuffer(strLen);
    // Starts true so the first non-delimiter character is capitalized, and stays true across runs
    // of delimiters.
    boolean capitalizeNext = true;
    for (int i = 0; i < strLen; i++) {
      char ch = str.charAt(i);

      if (isDelimiter(ch, delimiters)) {
        buffer.append(ch);
        capitalizeNext = true;
      } else if (capitalizeNext) {
        buffer.append(Character.toTitleCase(ch));
        capitalizeNext = false;
      } else {
        buffer.append(ch);
      }
    }
    return buffer.toString();
  }

  /**
   * <p>Is the character a delimiter.</p>
   *
   * @param ch         the character to check
   * @param delimiters the delimiters
   * @return true if it is a delimiter
   */
  private static boolean isDelimiter(char ch, char[] delimiters) {
    // A non-null array replaces whitespace, so only the listed characters count as delimiters.
    if (delimiters != null) {
      for (int i = 0, isize = delimiters.length; i < isize; i++) {
        if (ch == delimiters[i]) {
          return true;
        }
      }
      return false;
    }
    return Character.isWhitespace(ch);
  }

  /**
   * Reads TextView's cursor resource and editor through reflection, loads that drawable twice to
   * fill the editor's two-slot cursor array, and tints both with SRC_IN so the color keeps the
   * drawable's shape. Any Throwable is swallowed; the array is stored last, so a failure at an
   * earlier step leaves the cursor unchanged.
   */
  public static void setCursorDrawableColor(EditText editText, int color) {
    try {
      Field fCursorDrawableRes =
          TextView.class.getDeclaredField("mCursorDrawableRes");
      fCursorDrawableRes.setAccessible(true);
      int mCursorDrawableRes = fCursorDrawableRes.getInt(editText);
      Field fEditor = TextView.class.getDeclaredField("mEditor");
      fEditor.setAccessible(true);
      Object editor = fEditor.get(editText);
      Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
      fCursorDrawable.setAccessible(true);
      Drawable[] drawables = new Drawable[2];
      drawables[0] = editText.getContext().getResources().getDrawable(mCursorDrawableRes);
      drawables[1] = editText.getContext().getResources().getDrawable(mCursorDrawableRes);
      drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
      drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);
      fCursorDrawable.set(editor, drawables);
    } catch (Throwable ignored) {
    }
  }
}
