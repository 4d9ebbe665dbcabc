/*
 * Shows Crouton banners (short notices shown at the top of an activity, from the Crouton library)
 * in an activity using three shared styles, or a custom view inflated from view_custom_crouton.
 * Every entry point does nothing when the activity is null. The custom variants fill a title, a
 * message and an optional round image loaded through the shared image loader manager, then display
 * the view. The inflated view is built fresh on each call, so no state is carried between banners
 * except the static styles.
 */
package com.pelvonix.android.jottmessenger.util;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;

import de.hdodenhof.circleimageview.CircleImageView;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class CroutonUtil {

	/**
	 * These hold color resource ids, not ARGB values; the Style builder receives them as ids.
	 */
	private static final int COLOR_WHITE = R.color.white;
	private static final int COLOR_TEXT_ERROR = R.color.text_alert_error;
	private static final int COLOR_TEXT_STATUS = R.color.text_normal;
	private static final int COLOR_TEXT_INFO = R.color.text_alert_info;

	/**
	 * Font path inside the app assets, shared by all three styles.
	 */
	private static final String fontName = "fonts/ProximaNova-Regular.otf";

	/** show errors here. */
	public static final Style ALERT_ERROR = new Style.Builder()
			.setBackgroundColor(COLOR_WHITE).setTextColor(COLOR_TEXT_ERROR)
			.setTextSize(16)
			.setHeightDimensionResId(R.dimen.abc_action_bar_default_height_material)
			.setFontName(fontName).build();

	/** show provision of data here. */
	public static final Style ALERT_INFO = new Style.Builder()
			.setBackgroundColor(COLOR_WHITE).setTextSize(16)
			.setHeightDimensionResId(R.dimen.abc_action_bar_default_height_material)
			.setTextColor(COLOR_TEXT_INFO).setFontName(fontName).build();

	/** show status of process here. */
	public static final Style PROGRESS_STATUS = new Style.Builder()
			.setBackgroundColor(COLOR_WHITE).setTextSize(16)
			.setHeightDimensionResId(R.dimen.abc_action_bar_default_height_material)
			.setTextColor(COLOR_TEXT_STATUS).setFontName(fontName).build();

	/**
	 * Defaults to the error style; the message is passed on as given, even if null.
	 */
	public static void showCrouton(Activity activity, String message) {
		if (activity != null) Crouton.makeText(activity, message, ALERT_ERROR).show();
	}

	public static void showCrouton(Activity activity, String message, Style style) {
		if (activity != null) Crouton.makeText(activity, message, style).show();
	}

	/**
	 * Unlike the other overloads, this one also skips a null message; viewGroup is the resource id
	 * of the container the banner is attached to.
	 */
	public static void showCrouton(final Activity activity, final String msg,
			final int viewGroup) {
		if (activity != null && msg != null) {
			Crouton.makeText(activity, msg, ALERT_ERROR, viewGroup).show();
		}
	}

	public static void showCrouton(Activity activity, String message, Style style,
			int viewGroup) {
		if (activity != null) Crouton.makeText(activity, message, style, viewGroup).show();
	}

	/**
	 * Always shows the round image slot and hides the default image, whatever imageUrl holds.
	 */
	public static void showCustomCroutonforEvent(Activity activity, String title,
			CharSequence message, String imageUrl, String groupId,
			OnClickListener onClickListener) {
		if (activity != null) {
			/*
			 * We first inflate our custom view so we can show a custom crouton.
			 */
			View customView = activity.getLayoutInflater().inflate(
					R.layout.view_custom_crouton, null);

			TextView textView = (TextView) customView.findViewById(R.id.crouton_msg);
			if (onClickListener != null) customView.setOnClickListener(onClickListener);

			ViewUtil.setGone(true, customView.findViewById(R.id.default_image));
			ViewUtil.setGone(false, customView.findViewById(R.id.crouton_image));


			// Activity.isDestroyed exists only from API 17, so newer devices skip image loading
			// for a destroyed activity but still show the banner.
			if (Build.VERSION.SDK_INT >= 17 && !activity.isDestroyed()) {
				// With a group id and no image URL, the loader gets the group placeholder
				// drawable; in every other case it gets no placeholder.
				if ( !TextUtils.isEmpty(groupId) && TextUtils.isEmpty(imageUrl) )
					ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(activity,
							imageUrl, R.drawable.ic_group_default_lg, (CircleImageView) customView.findViewById(R.id.crouton_image));
				else ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(activity, imageUrl,
						(CircleImageView) customView.findViewById(R.id.crouton_image));
			} else if (Build.VERSION.SDK_INT < 17) {
				// Below API 17 the destroyed state cannot be checked, so the image is always
				// requested.
				ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(activity, imageUrl,
						(CircleImageView) customView.findViewById(R.id.crouton_image));
			}

			// Without a title the title view is removed and the message may use two lines.
			if (ViewUtil.isEmpty(title)) {
				customView.findViewById(R.id.crouton_title).setVisibility(View.GONE);
				textView.setMaxLines(2);
			} else {
				((TextView) customView.findViewById(R.id.crouton_title)).setText(title);
			}
			((TextView) customView.findViewById(R.id.crouton_msg)).setText(message);

			// The layout is inflated with no parent, so Crouton supplies the layout params when it
			// attaches it.
			Crouton.make(activity, customView).show();
		}

	}

	// message types for the custom crouton
	public static enum MessageType {
		CONNECTIVITY_STATUS, CONNECTIVITY_ERROR
	}

	/**
	 * Unlike the event variant, the image slot depends on imageUrl, and type can then override
	 * which image shows.
	 */
	public static void showCustomCrouton(Activity activity, String title,
			CharSequence message, String imageUrl, MessageType type,
			OnClickListener onClickListener) {
		if (activity != null) {
			/*
			 * We first inflate our custom view so we can show a custom crouton.
			 */
			View customView = activity.getLayoutInflater().inflate(
					R.layout.view_custom_crouton, null);

			TextView textView = (TextView) customView.findViewById(R.id.crouton_msg);
			if (onClickListener != null) customView.setOnClickListener(onClickListener);

			// With a URL the round image replaces the default one; without one, the layout's
			// default image stays and the message text is shrunk instead.
			if (!ViewUtil.isEmpty(imageUrl)) {
				ViewUtil.setGone(true, customView.findViewById(R.id.default_image));
				ViewUtil.setGone(false, customView.findViewById(R.id.crouton_image));

				if (Build.VERSION.SDK_INT >= 17 && !activity.isDestroyed()) {
					ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(activity, imageUrl,
							(CircleImageView) customView.findViewById(R.id.crouton_image));
				} else if (Build.VERSION.SDK_INT < 17) {
					ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(activity, imageUrl,
							(CircleImageView) customView.findViewById(R.id.crouton_image));
				}
			} else {
				// getDimension returns pixels, so the unit is COMPLEX_UNIT_PX to avoid scaling
				// twice.
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources()
						.getDimension(R.dimen.font_size_small));
			}

			if (ViewUtil.isEmpty(title)) {
				customView.findViewById(R.id.crouton_title).setVisibility(View.GONE);
				textView.setMaxLines(2);
			} else {
				((TextView) customView.findViewById(R.id.crouton_title)).setText(title);
			}

			// A null type leaves the image choice made above unchanged.
			if (type != null) {
				switch (type) {
				case CONNECTIVITY_STATUS:
					// INVISIBLE keeps the image's space in the layout, so the text stays in place
					// while no icon shows.
					textView.setCompoundDrawables(null, null, null, null);
					((ImageView) customView.findViewById(R.id.crouton_image)).setVisibility(View.INVISIBLE);
					break;
				// Forces the default image even when an image URL was loaded into the hidden round
				// view.
				case CONNECTIVITY_ERROR:
					ViewUtil.setGone(false,	customView.findViewById(R.id.default_image));
					ViewUtil.setGone(true, customView.findViewById(R.id.crouton_image));
					break;
				default:
					break;
				}
			}
			((TextView) customView.findViewById(R.id.crouton_msg)).setText(message);

			Crouton.make(activity, customView).show();
		}

	}

	/**
	 * Clears every queued and visible Crouton, not only those shown through this class.
	 */
	public static void cancelAllCroutons() {
		Crouton.cancelAllCroutons();
	}

}
