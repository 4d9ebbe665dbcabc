/*
 * Builds a custom app bar for the messenger screens: it inflates a fixed toolbar layout into
 * itself, picks a shadow strategy by API level and keeps references to the title, side, subtitle
 * and search views. Callers choose a screen style through setUpViews with a Mode value. That call
 * first resets every view to one baseline and then shows, hides or fills the views that mode
 * needs. The remaining setters fill text or wire search listeners on views that setUpViews has
 * already shown or hidden. setBackgroundColor pairs the bar colour with either elevation on API
 * 21+ or a drop-shadow view below it.
 */
package com.pelvonix.android.jottmessenger.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.views.JLEditText;
import com.ixsatro.android.commonlibrary.views.JLTextView;

public class JLAppBar extends AppBarLayout {

  /**
   * Only assigned on pre-Lollipop devices in initView; on API 21+ it stays null, which is why
   * setBackgroundColor checks it before use.
   */
  private TextView mDropShadow;
  private JLTextView mMiddleTextView;
  private JLTextView mMiddleSubTextView;
  private JLTextView mLeftTextView;
  private JLTextView mRightTextView;
  private ImageView mLeftImageView;
  private ImageView mRightImageView;
  private LinearLayout mToolbarContainer;
  private JLEditText mSearchEditText;
  private Toolbar mToolbar;
  /**
   * Null until the first setUpViews call, so getMode returns null before then.
   */
  private Mode mMode;
  private ViewStub mPreLViewStub;
  private ViewStub mAfterLViewStub;
  private Context mContext;
  /**
   * Defaults to true for the one-argument constructor; the attribute constructor overwrites it
   * from XML.
   */
  private boolean mShowDivider = true;

  public JLAppBar(Context context) {
    super(context);
    mContext = context;
    initView();
  }

  /**
   * Used for XML inflation; reads the JLAppBar styleable before building the view tree, so
   * mShowDivider is settled before any later setBackgroundColor call reads it.
   */
  public JLAppBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    mContext = context;
    if (attrs != null) {
      TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.JLAppBar, 0, 0);
      // Index 0 of the styleable is read with a default of false, so an XML bar without the
      // attribute gets no divider, while a bar built in code keeps the field's true default.
      mShowDivider = styledAttrs.getBoolean(0, false);
      // TypedArray instances must be recycled once read; the value has already been copied into
      // the field.
      styledAttrs.recycle();
    }
    initView();
  }

  /**
   * Must run once per instance from a constructor; every other method relies on the fields it
   * assigns.
   */
  private void initView() {
    // attachToRoot is true, so the returned view is this bar itself and the lookups below search
    // the whole inflated tree.
    View appBarLayout = LayoutInflater.from(mContext).inflate(R.layout.jl_app_bar_layout, this, true);
    mPreLViewStub = (ViewStub) appBarLayout.findViewById(R.id.preLViewStub);
    mAfterLViewStub = (ViewStub) appBarLayout.findViewById(R.id.afterLViewStub);
    Log.d("toolbarTest", "mShowDivider:" + mShowDivider + "(Build.VERSION.SDK_INT >= 21):" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP));
    // Only one of the two stubs is ever inflated: API 21+ uses the post-Lollipop layout and draws
    // shadow with elevation, older versions use the other stub plus a separate shadow view.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      mAfterLViewStub.inflate();
    } else {
      mPreLViewStub.inflate();
      mDropShadow = (TextView) appBarLayout.findViewById(R.id.dropShadowView);
      // The shadow starts hidden; setBackgroundColor turns it on once an opaque colour is applied.
      mDropShadow.setVisibility(GONE);
    }
    // These lookups come after the stub is inflated, so any of these views defined inside the
    // stub's layout exist by the time they are searched for.
    mToolbar = (Toolbar) appBarLayout.findViewById(R.id.toolbar);
    mMiddleTextView = (JLTextView) appBarLayout.findViewById(R.id.toolbarMiddleText);
    mMiddleSubTextView = (JLTextView) appBarLayout.findViewById(R.id.toolbarMiddleSubText);
    mLeftImageView = (ImageView) appBarLayout.findViewById(R.id.toolbarLeftImage);
    mRightImageView = (ImageView) appBarLayout.findViewById(R.id.toolbarRightImage);
    mLeftTextView = (JLTextView) appBarLayout.findViewById(R.id.toolbarLeftText);
    mRightTextView = (JLTextView) appBarLayout.findViewById(R.id.toolbarRightText);
    mToolbarContainer = (LinearLayout) appBarLayout.findViewById(R.id.customViewInToolbar);
    mSearchEditText = (JLEditText) appBarLayout.findViewById(R.id.toolbarSearchView);
  }

  public Toolbar getToolbar() {
    return mToolbar;
  }

  /**
   * Sets text without changing visibility, so the text only shows in modes where setUpViews made
   * the left text visible.
   */
  public void setLeftText(String txt) {
    if (mLeftTextView != null) {
      mLeftTextView.setText(txt);
    }
  }

  public void setRightText(String txt) {
    if (mRightTextView != null) {
      mRightTextView.setText(txt);
    }
  }

  /**
   * Reconfigures the bar for one screen. The first block resets all views to a shared baseline: no
   * navigation icon, side images, side texts and search field hidden, no title drawable, all-caps
   * title, subtitle hidden and container visible. This keeps state from a previous mode from
   * leaking into the new one. middleText is used only by modes that read it (media details, shared
   * media, group setting, chat titles and directory modes); the rest ignore it. A null mode is
   * stored and the reset still runs before the switch throws NullPointerException.
   */
  public void setUpViews(Mode mode, String middleText) {

    this.mMode = mode;
    mToolbar.setNavigationIcon(null);
    ViewUtil.setGone(true, mLeftImageView, mRightImageView);
    ViewUtil.setGone(true, mLeftTextView, mRightTextView, mSearchEditText);
    mMiddleTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    mMiddleTextView.setAllCaps(true);
    mToolbarContainer.setVisibility(VISIBLE);
    ViewUtil.setGone(true, mMiddleSubTextView);
    mToolbarContainer.setVisibility(VISIBLE);

    // MEDIA_VIEW, CUSTOM_CAMERA, STICKER_VIEW, GALLERY_VIEW and NEW_PROFILE have no case here, so
    // they keep just the baseline: an all-caps title whose visibility is left as it was, with no
    // navigation icon.
    switch (mode) {

      case MEDIA_DETAILS:
        ViewUtil.setGone(false, mMiddleTextView);
        mMiddleTextView.setText(middleText);
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.icon_back_arrow_white));
        break;

      case CHAT_LIST:
        ViewUtil.setGone(false, mLeftTextView);
        ViewUtil.setGone(true, mMiddleTextView);
        // Modes that use the left text as the title hide the middle text, so the heading sits on
        // the left instead of centred.
        mLeftTextView.setText(mContext.getString(R.string.home_txt));
        // The search field is already hidden by the baseline, but it may still hold focus and an
        // open keyboard from an earlier search mode, so both are released here.
        if (mSearchEditText != null) {
          mSearchEditText.clearFocus();
          ViewUtil.hideKeyboard(mSearchEditText);
        }
        break;

      case GROUP_SETTING:
        ViewUtil.setGone(false, mMiddleTextView);
        mMiddleTextView.setText(mContext.getString(R.string.pref_title_settings));
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.icon_back_arrow_white));
        break;

      case GROUP_MEMBERS:
        ViewUtil.setGone(false, mMiddleTextView);
        mMiddleTextView.setText(mContext.getString(R.string.group_members));
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.icon_back_arrow_white));
        break;

      case REPORT_GROUP:
        ViewUtil.setGone(false, mMiddleTextView);
        ViewUtil.setGone(false, mLeftTextView, mRightTextView);
        mMiddleTextView.setText(mContext.getString(R.string.report_group));
        // REPORT_GROUP, CONTACTS, EDIT_PROFILE, EDIT_PROFILE_DOB and CREATE_A_GROUP_SETTING show
        // btn_cancel, CONTACTS shows the add-friends icon and PROFILE the edit icon; most other
        // titled modes use the back arrow. Some modes, such as ADD_TO_GROUP and DISCOVER, set
        // none.
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.btn_cancel));
        break;

      case GROUP_ENTRY:
        ViewUtil.setGone(false, mLeftTextView);
        ViewUtil.setGone(true, mMiddleTextView);
        mLeftTextView.setText(mContext.getString(R.string.group_entry));
        break;

      case GROUP_SHARED_MEDIA:
        ViewUtil.setGone(false, mMiddleTextView);
        mMiddleTextView.setText(middleText);
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.icon_back_arrow_white));
        break;

      case CONTACTS:
        ViewUtil.setGone(false, mMiddleTextView);
        ViewUtil.setGone(false, mLeftTextView, mRightTextView);
        mMiddleTextView.setText(mContext.getString(R.string.title_contacts));
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.icon_add_friends_white));
        break;

      case PROFILE:
        ViewUtil.setGone(true, mMiddleTextView);
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.edit_white));
        break;

      case CREATE_A_GROUP_PHOTO:
        ViewUtil.setGone(false, mLeftTextView);
        // Also hides the subtitle, which the baseline had already hidden.
        ViewUtil.setGone(true, mMiddleTextView, mMiddleSubTextView);
        mLeftTextView.setText(mContext.getString(R.string.new_group));
        break;

      case FRIEND_PROFILE:
        ViewUtil.setGone(true, mMiddleTextView);
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.icon_back_arrow_white));
        break;

      case REPORT_USER:
        ViewUtil.setGone(false, mMiddleTextView);
        mMiddleTextView.setText(mContext.getString(R.string.title_report_user));
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.icon_back_arrow_white));
        break;

      case MESSAGE_DETAIL:
        ViewUtil.setGone(false, mMiddleTextView);
        mMiddleTextView.setText(mContext.getString(R.string.message_details));
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.icon_back_arrow_white));
        break;

      case SETTINGS:
        Log.d("toolbarTest", "Setting:");
        ViewUtil.setGone(false, mMiddleTextView);
        // The baseline never resets text colour, so the white set here (and in NEW_EDIT_PROFILE)
        // stays on the middle text for every later mode until something else changes it.
        mMiddleTextView.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        mMiddleTextView.setText(mContext.getString(R.string.pref_title_settings));
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.icon_back_arrow_white));
        break;

      case EDIT_PROFILE:
        ViewUtil.setGone(false, mMiddleTextView);
        mMiddleTextView.setText(mContext.getString(R.string.edit_profile));
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.btn_cancel));
        break;

      case EDIT_PROFILE_DOB:
        ViewUtil.setGone(false, mMiddleTextView);
        mMiddleTextView.setText(mContext.getString(R.string.birthday));
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.btn_cancel));
        break;

      case SOUNDS:
        ViewUtil.setGone(false, mMiddleTextView);
        mMiddleTextView.setText(mContext.getString(R.string.pref_title_sounds));
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.icon_back_arrow_white));
        break;

      case ADD_TO_GROUP:
        ViewUtil.setGone(false, mMiddleTextView);
        mMiddleTextView.setText(mContext.getString(R.string.add_to_group));
        break;

      case BLOCKED_PEOPLE:
        ViewUtil.setGone(false, mMiddleTextView);
        mMiddleTextView.setText(mContext.getString(R.string.blocked_people));
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.icon_back_arrow_white));
        break;

      case FEED_BACK:
        ViewUtil.setGone(false, mMiddleTextView);
        mMiddleTextView.setText(mContext.getString(R.string.pref_title_feedback));
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.icon_back_arrow_white));
        break;

      case TERM_OF_USE:
        ViewUtil.setGone(false, mMiddleTextView);
        mMiddleTextView.setText(mContext.getString(R.string.termTitle));
        break;

      case TAKE_COVER_PICTURE:
        ViewUtil.setGone(false, mMiddleTextView);
        mMiddleTextView.setText(mContext.getString(R.string.take_cover_picture));
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.icon_back_arrow_white));
        break;

      case TAKE_PROFILE_PICTURE:
        ViewUtil.setGone(false, mMiddleTextView);
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.icon_back_arrow_white));
        mMiddleTextView.setText(mContext.getString(R.string.take_profile_picture));
        break;

      case TAKE_GROUP_PICTURE:
        ViewUtil.setGone(false, mMiddleTextView);
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.icon_back_arrow_white));
        mMiddleTextView.setText(mContext.getString(R.string.take_group_picture));
        break;

      case NETWORKS_NEAR_BY:
        ViewUtil.setGone(false, mMiddleTextView);
        mMiddleTextView.setText(mContext.getString(R.string.networks_nearby));
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.icon_back_arrow_white));
        break;

      case JOIN_A_NETWORK:
        ViewUtil.setGone(false, mMiddleTextView);
        mMiddleTextView.setText(mContext.getString(R.string.join_a_network));
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.icon_back_arrow_white));
        break;

      case INVITE_FRIENDS:
        ViewUtil.setGone(false, mLeftTextView);
        ViewUtil.setGone(true, mMiddleTextView);
        mLeftTextView.setText(mContext.getString(R.string.invite_friends));
        if (mSearchEditText != null) {
          mSearchEditText.clearFocus();
          ViewUtil.hideKeyboard(mSearchEditText);
        }
        break;

      case FIND_FRIENDS:
        ViewUtil.setGone(false, mLeftTextView);
        ViewUtil.setGone(true, mMiddleTextView);
        mLeftTextView.setText(mContext.getString(R.string.find_friends));
        break;

      case FRIENDS_SUGGESTIONS:
        ViewUtil.setGone(false, mLeftTextView);
        ViewUtil.setGone(true, mMiddleTextView);
        mLeftTextView.setText(mContext.getString(R.string.friend_suggestions_title));
        break;

      case AIR_CHAT:
        ViewUtil.setGone(false, mMiddleTextView);
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.icon_back_arrow_white));
        mMiddleTextView.setText(mContext.getString(R.string.title_airchat));
        // The leading icon and the mixed-case title are both undone by the baseline on the next
        // setUpViews call.
        mMiddleTextView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.air_chat_icon),
            null, null, null);
        mMiddleTextView.setAllCaps(false);
        break;

      case DISCOVER:
        ViewUtil.setGone(false, mMiddleTextView);
        mMiddleTextView.setText(mContext.getString(R.string.suggestions));
        break;

      case ADD_TO_SCHOOL:
        ViewUtil.setGone(false, mMiddleTextView);
        mMiddleTextView.setText(mContext.getString(R.string.addToSchool));
        break;

      // Four modes share one search layout: title and custom container hidden, field shown and
      // emptied, generic hint, then focus and keyboard so the user can type at once.
      case START_A_CHAT:
      case ACTUAL_DIRECTORY_SEARCH:
      case GROUP_ENTRY_SEARCH:
      case SEARCH_BY_USERNAME:
        ViewUtil.setGone(true, mMiddleTextView, mToolbarContainer);
        ViewUtil.setGone(false, mSearchEditText);
        // Clearing the text fires any TextWatcher added through setTextWatcher, so listeners see
        // an empty query each time a search mode is entered.
        mSearchEditText.setText("");
        mSearchEditText.setHint(R.string.search_hint);
        mSearchEditText.requestFocus();
        ViewUtil.showKeyboard(mSearchEditText);
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_search_white));
        break;

      // Unlike the other search modes this one keeps the field's previous text and hint; it only
      // shows, focuses and opens the keyboard.
      case CONTACTS_SEARCH:
        ViewUtil.setGone(true, mMiddleTextView);
        ViewUtil.setGone(false, mSearchEditText);
        mToolbarContainer.setVisibility(GONE);
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_search_white));
        mSearchEditText.requestFocus();
        ViewUtil.showKeyboard(mSearchEditText);
        break;

      // Same as the shared search modes except for the name-specific hint.
      case INVITE_FRIEND_SEARCH:
        ViewUtil.setGone(true, mMiddleTextView, mToolbarContainer);
        ViewUtil.setGone(false, mSearchEditText);
        mSearchEditText.setText("");
        mSearchEditText.setHint(R.string.search_name);
        mSearchEditText.requestFocus();
        ViewUtil.showKeyboard(mSearchEditText);
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_search_white));
        break;

      case CREATE_A_GROUP:
        // Hides the custom container, which holds the side and title views, leaving only the bare
        // toolbar.
        mToolbarContainer.setVisibility(GONE);
        break;

      case CREATE_A_GROUP_SETTING:
        // Shows the subtitle so setSelectedNumber can display a count under the group title.
        ViewUtil.setGone(false, mMiddleTextView, mMiddleSubTextView);
        mMiddleTextView.setText(middleText);
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.btn_cancel));
        break;

      case GROUP_CHAT_MESSAGE:
        ViewUtil.setGone(false, mMiddleTextView, mMiddleSubTextView);
        mMiddleTextView.setAllCaps(false);
        // All-caps is turned off and the title is passed through TextUtil.capitalize, so a chat or
        // group name is shown with its own casing instead of upper-cased.
        mMiddleTextView.setText(TextUtil.capitalize(middleText));
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.icon_back_arrow_white));
        break;

      case GROUP_CHAT_MESSAGE_LEFT:
        // Configured the same as GROUP_CHAT_MESSAGE; the subtitle is left for setGroupMembers to
        // fill.
        ViewUtil.setGone(false, mMiddleTextView, mMiddleSubTextView);
        mMiddleTextView.setAllCaps(false);
        mMiddleTextView.setText(TextUtil.capitalize(middleText));
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.icon_back_arrow_white));
        break;

      case SINGLE_CHAT_MESSAGE:
        // Same as the group chat title but with no subtitle.
        ViewUtil.setGone(false, mMiddleTextView);
        mMiddleTextView.setAllCaps(false);
        mMiddleTextView.setText(TextUtil.capitalize(middleText));
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.icon_back_arrow_white));
        break;

      case DEACTIVATE_ACCOUNT:
        ViewUtil.setGone(false, mMiddleTextView);
        mMiddleTextView.setText(mContext.getString(R.string.deactivate_account));
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.icon_back_arrow_white));
        break;

      case DEACTIVATE_ACCOUNT_WITH_CONFIRM:
        ViewUtil.setGone(false, mMiddleTextView);
        mMiddleTextView.setText(mContext.getString(R.string.deactivate_account));
        mToolbar.setNavigationIcon(ContextCompat.getDrawable(mContext, R.drawable.icon_back_arrow_white));
        break;

      case NO_CONTACTS_GROUP:
        ViewUtil.setGone(false, mMiddleTextView);
        mMiddleTextView.setText(mContext.getString(R.string.no_contacts_toolbar_title));
        break;

      // Both directory modes put the caller's middleText into the left text rather than the
      // centre.
      case ACTUAL_DIRECTORY:
      case ACTUAL_DIRECTORY_NO_SEARCH:
        ViewUtil.setGone(false, mLeftTextView);
        ViewUtil.setGone(true, mMiddleTextView);
        mLeftTextView.setText(middleText);
        break;

      case NEW_EDIT_PROFILE:
        ViewUtil.setGone(false, mMiddleTextView);
        mMiddleTextView.setText(mContext.getString(R.string.edit_profile));
        mMiddleTextView.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        break;
    }
    // Many visibilities changed above, so the toolbar is re-measured and redrawn to reflect the
    // new arrangement.
    mToolbar.requestLayout();
    mToolbar.invalidate();
  }

  /**
   * Changes only the text; call it after setUpViews, because modes that set their own title would
   * overwrite it.
   */
  public void setMiddleText(String txt) {
    if (mMiddleTextView != null) {
      mMiddleTextView.setText(txt);
    }
  }

  public Mode getMode() {
    return mMode;
  }

  /**
   * Colours both this layout and the inner toolbar, then shows a shadow only when the colour is
   * not exactly the transparent resource colour and dividers are on. The comparison is by exact
   * int value, so a partly transparent colour still counts as opaque and gets a shadow. On API 21+
   * the shadow is a 2dp elevation; older versions toggle the separate shadow view.
   */
  @Override
  public void setBackgroundColor(int color) {
    super.setBackgroundColor(color);
    mToolbar.setBackgroundColor(color);
    if ((color != ContextCompat.getColor(mContext, R.color.transparent)) && mShowDivider) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        setElevation(TextUtil.dpToPixel(2.0f, mContext));
      } else if (mDropShadow != null) {
        mDropShadow.setVisibility(VISIBLE);
      }
    } else {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // Zero elevation removes the shadow for transparent bars or when dividers are off.
        setElevation(0);
      } else if (mDropShadow != null) {
        mDropShadow.setVisibility(GONE);
      }
    }
  }

  /**
   * Fills the subtitle from a format resource with count as its argument; the subtitle is only
   * visible in modes that show it.
   */
  public void setSelectedNumber(String count) {
    mMiddleSubTextView.setText(mContext.getString(R.string.selected_number, count));
  }

  public void setGroupMembers(int count) {
    // The int is turned into a String before formatting, so 12 is passed to the format resource as
    // "12".
    mMiddleSubTextView.setText(mContext.getString(R.string.group_member_counts, Integer.toString(count)));
  }

  /**
   * Adds a listener rather than replacing one, so each call registers another watcher on the
   * search field.
   */
  public void setTextWatcher(TextWatcher textWatcher) {
    if (mSearchEditText != null) {
      mSearchEditText.addTextChangedListener(textWatcher);
    }

  }

  public void setEditTextImeOptions(int imeAction) {
    if (mSearchEditText != null) {
      mSearchEditText.setImeOptions(imeAction);
    }
  }

  /**
   * Returns -1 when there is no search field, so callers can tell that case apart from real option
   * values.
   */
  public int getEditTextImeOptions() {
    return (mSearchEditText != null) ? mSearchEditText.getImeOptions() : -1;
  }

  /**
   * Replaces any editor action listener set earlier, unlike setTextWatcher, which adds to the
   * existing ones.
   */
  public void setOnEditorActionListener(TextView.OnEditorActionListener editorActionListener) {
    if (mSearchEditText != null) {
      mSearchEditText.setOnEditorActionListener(editorActionListener);
    }

  }

  /**
   * Returns the same search field that the mode switch shows and hides, exposed as a plain
   * EditText.
   */
  public EditText getSearchView() {
    return mSearchEditText;
  }

  /**
   * The trailing numbers record each constant's ordinal; inserting or reordering constants shifts
   * the ordinals of every constant after the change. There are 54 constants, and five of them have
   * no case in setUpViews.
   */
  public enum Mode {
    CHAT_LIST, // 0
    CONTACTS, // 1
    FRIEND_PROFILE, // 2
    PROFILE, // 3
    CREATE_A_GROUP, // 4
    START_A_CHAT, // 5
    SEARCH_BY_USERNAME, // 6
    DISCOVER, // 7
    AIR_CHAT, // 8
    INVITE_FRIENDS, // 9
    SINGLE_CHAT_MESSAGE, // 10
    GROUP_CHAT_MESSAGE, // 11
    GROUP_CHAT_MESSAGE_LEFT, // 12
    EDIT_PROFILE, // 13
    EDIT_PROFILE_DOB, // 14
    SETTINGS, // 15
    TAKE_COVER_PICTURE, // 16
    TAKE_PROFILE_PICTURE, // 17
    NETWORKS_NEAR_BY, // 18
    SOUNDS, // 19
    BLOCKED_PEOPLE, //20
    FEED_BACK, // 21
    TERM_OF_USE, // 22
    JOIN_A_NETWORK, // 23
    ADD_TO_GROUP, // 24
    REPORT_USER, // 25
    MESSAGE_DETAIL, // 26
    MEDIA_VIEW, // 27
    CUSTOM_CAMERA, // 28
    STICKER_VIEW, // 29
    GALLERY_VIEW, // 30
    REPORT_GROUP, // 31
    CREATE_A_GROUP_PHOTO, // 32
    TAKE_GROUP_PICTURE, // 33
    CREATE_A_GROUP_SETTING, // 34
    GROUP_SETTING, // 35
    GROUP_MEMBERS, // 36
    GROUP_SHARED_MEDIA, // 37
    GROUP_ENTRY, // 38
    DEACTIVATE_ACCOUNT, // 39
    DEACTIVATE_ACCOUNT_WITH_CONFIRM, // 40
    NO_CONTACTS_GROUP, // 41
    ACTUAL_DIRECTORY, // 42
    ACTUAL_DIRECTORY_NO_SEARCH, // 43
    ADD_TO_SCHOOL, // 44
    NEW_EDIT_PROFILE, // 45
    NEW_PROFILE, // 46
    MEDIA_DETAILS, // 47
    CONTACTS_SEARCH, // 48
    ACTUAL_DIRECTORY_SEARCH, // 49
    GROUP_ENTRY_SEARCH, // 50
    FIND_FRIENDS, //51
    FRIENDS_SUGGESTIONS, //52
    INVITE_FRIEND_SEARCH  //53
  }
}
