/*
 * Manages a "mascot" header at the top of a directory ListView and holds age checks against school
 * levels. directoryShowMascot decides, from the saved user, school and country support, whether to
 * add a header or refresh an existing one; updateView then fills it or removes it when the school
 * is already set. The age checks read a levels string and an age, falling back to the saved school
 * and user birthday when arguments are null.
 */
package com.pelvonix.android.jottmessenger.util;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.User;
import com.ixsatro.android.commonlibrary.views.JLTextView;

import de.hdodenhof.circleimageview.CircleImageView;

public class DirectoryUtil {

	/**
	 * Returns true only when the header should be shown; an existing header is refreshed in both
	 * branches, and updateView may still remove it.
	 */
	public static boolean directoryShowMascot(final ListView listView, View.OnClickListener onClickListener, final Activity activity, ViewGroup rootView, boolean isShowDivider) {
		boolean headerUse = false;
		if(activity != null){
			User user = UserPrefs.getInstance().getUser();
			DefaultPrefs defaultPrefs = DefaultPrefs.getInstance();
			int userAge = TimeUtil.getAge(user.birthday);

			final School school = UserPrefs.getInstance().getUserSchool();
			// The header is wanted when the school is locked or has no name, and the stored
			// country is supported.
			if(activity != null
					&& (school.locked != 0 || TextUtil.isEmptyOrNull(school.name))
					&& defaultPrefs.isCountrySupported() ){
				// Adds the header only once; a second call with an existing header takes the
				// refresh branch.
				if(listView.getHeaderViewsCount() == 0) {
					LayoutInflater layoutInflater = LayoutInflater.from(activity);
					View mascotView = layoutInflater.inflate(R.layout.view_mascot, null, false);
					RelativeLayout mascotContainer = (RelativeLayout) mascotView.findViewById(R.id.mascot_container);
					// Passing 0 clears the container background, which hides the divider look.
					if(!isShowDivider) mascotContainer.setBackgroundResource(0);

					updateView(mascotView, school, activity, listView);

					listView.addHeaderView(mascotView);
					mascotView.setOnClickListener(onClickListener);
				}else if(listView.getHeaderViewsCount() > 0){
					View mascotView = getMascotHeader(listView);
					updateView(mascotView, school, activity, listView);
				}
				headerUse = true;
			}else {
				// Header not wanted here, but one already added is passed to updateView, which
				// removes it when the school is unlocked and named.
				Log.d("mascotTest","listview count:"+listView.getChildCount());
				if (listView.getHeaderViewsCount() > 0){
					View mascotView = getMascotHeader(listView);
					updateView(mascotView, school, activity, listView);
				}
			}
		}
		return headerUse;
	}

	/**
	 * Once headers exist the adapter is a HeaderViewListAdapter, whose position 0 is the first
	 * header view; otherwise the first visible child is returned.
	 */
	private static View getMascotHeader(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			return adapter.getView(0, null, listView);
		}
		return listView.getChildAt(0);
	}

	private static void updateView(View mascotView, School school, Activity activity, ListView listView) {
		// Removes the header when the school is unlocked and named, or when the view lacks either
		// image, so the casts below never see a missing view.
		if ((school.locked == 0 && !TextUtil.isEmptyOrNull(school.name)) ||
				(mascotView.findViewById(R.id.mascot_left_image) == null
						|| mascotView.findViewById(R.id.mascot_right_image) == null)) {
			// remove header
			Log.d("mascotTest", "remove header view");
			listView.removeHeaderView(mascotView);
		} else {
			CircleImageView imageView = (CircleImageView) mascotView.findViewById(R.id.mascot_left_image);
			ImageView imageArrow = (ImageView) mascotView.findViewById(R.id.mascot_right_image);
			JLTextView textView = (JLTextView) mascotView.findViewById(R.id.mascot_title);
			// An empty profile URL shows the built-in mascot avatar.
			if (!TextUtil.isEmptyOrNull(school.profile)) {
				ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(activity, school.profile, imageView);
			}else {
				imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_mascot_avatar));
			}
			// A named school gets a black-tinted arrow; without a name the text asks to connect a
			// school and the purple arrow is used.
			if (!TextUtil.isEmptyOrNull(school.name)) {
				textView.setText(school.name);
				imageArrow.getDrawable().setColorFilter(ContextCompat.getColor(activity, R.color.black), PorterDuff.Mode.SRC_ATOP);
			}else {
				textView.setText(activity.getString(R.string.connect_school));
				imageArrow.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_arrow_purple));
			}
		}
	}

	/**
	 * Clears the sent-verification flag for each user returned by a directory search with an empty
	 * query.
	 */
	public static void removeHasSentVerification() {
		for (User item : UserManager.getInstance().searchUserForDirectory("", false)) {
			UserPrefs.getInstance().clearHasSentVerification(item.userId);
		}
	}
	//_______________________________age limit for connect school | work________________________________________

	//check school level threshold

	public static boolean isUserAgeFit(String diffLevel,String birthday){
		// Fits only when neither limit applies; with levels "1,3", age 18 fits, 17 is too young
		// and 19 too old.
		if (!(isUserTooOld(diffLevel,birthday)) && !(isUserTooYong(diffLevel,birthday))) return true;
		return false;
	}

	public static boolean isUserAgeMatch(String diffLevel,int userAge){
		if (!(isUserTooYong(diffLevel,userAge)) && !(isUserTooOld(diffLevel,userAge))) return true;
		return false;
	}

	public static boolean isUserTooOld(String diffLevel,String birthday){
		User user = UserPrefs.getInstance().getUser();
		int userAge = 0;
		String levelStr = "";
		// A null birthday falls back to the saved user's birthday, and a null level string to the
		// saved school's levels.
		if( birthday == null)
			userAge = TimeUtil.getAge(user.birthday);
		else
			userAge = TimeUtil.getAge(birthday);

		if( diffLevel == null)
			levelStr = UserPrefs.getInstance().getUserSchool().levels;
		else
			levelStr = diffLevel;

		Log.d("mascotTest","isUserTooOld levels:"+levelStr);

		int level = 0;
		// Matches by substring, so any "1" or "2" in the string counts, e.g. "12" or "2,3".
		if (levelStr.contains("1") || levelStr.contains("2")) {
			level = 1;
		}
		// Strictly above 18: age 18 is never too old.
		if ((level>0) && (userAge>18)) return true;
		return false; //under threshold
	}

	//users cannot access some school community if they are too old

	public static boolean isUserTooOld(String diffLevel, int userAge){
		User user = UserPrefs.getInstance().getUser();
		String levelStr = "";
		if( diffLevel == null)
			levelStr = UserPrefs.getInstance().getUserSchool().levels;
		else
			levelStr = diffLevel;

		Log.d("mascotTest","isUserTooOld levels:"+levelStr);

		int level = 0;

		if (levelStr.contains("1") || levelStr.contains("2")) {
			level = 1;
		}
		if ((level>0) && (userAge>18)) return true;
		return false; //under threshold
	}

	//users cannot access some school community if they are too young

	public static boolean isUserTooYong(String diffLevel, String birthday){
		User user = UserPrefs.getInstance().getUser();
		int userAge = 0;
		String levelStr = "";
		if( birthday == null)
			userAge = TimeUtil.getAge(user.birthday);
		else
			userAge = TimeUtil.getAge(birthday);

		if( diffLevel == null)
			levelStr = UserPrefs.getInstance().getUserSchool().levels;
		else
			levelStr = diffLevel;

		Log.d("mascotTest","isUserTooYong levels:"+levelStr);

		int level = 0;

		// Only a "3" in the levels string sets the lower limit.
		if (levelStr.contains("3")) {
			level = 3;
		}
		// Strictly below 18: age 18 is never too young.
		if ((level>0) && (userAge<18)) return true;
		return false; //under threshold
	}

	//users cannot access some school community if they are too young

	public static boolean isUserTooYong(String diffLevel, int userAge){
		User user = UserPrefs.getInstance().getUser();
		String levelStr = "";
		if( diffLevel == null)
			levelStr = UserPrefs.getInstance().getUserSchool().levels;
		else
			levelStr = diffLevel;

		Log.d("mascotTest","isUserTooYong levels:"+levelStr);

		int level = 0;

		if (levelStr.contains("3")) {
			level = 3;
		}
		if ((level>0) && (userAge<18)) return true;
		return false; //under threshold
	}
}
