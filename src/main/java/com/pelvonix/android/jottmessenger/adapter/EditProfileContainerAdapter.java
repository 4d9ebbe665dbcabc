/*
 * Shows an editable profile as a RecyclerView of rows built from a list of ProfileItem, where each
 * row's view type is the ordinal of its item type. Binding first clears a recycled holder's shared
 * widgets and then fills it by type: a horizontal media strip, a photo-and-name header, editable
 * or read-only social rows, a hobbies strip, or a plain selectable text row. Social rows find
 * their SocialItem by socialId in a shared list; socialId "3" drives the school fields and "4" the
 * user's birthday. Edits leave either through ProfileEventManager when a field loses focus, or as
 * a Bundle with an action code passed to the AdapterInteractionListener, which must be set through
 * setListener before taps do anything. Callers refresh rows through updateItem, overrideData,
 * updateData and removeMedia.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.model.Hobby;
import com.pelvonix.android.jottmessenger.model.ProfileItem;
import com.pelvonix.android.jottmessenger.model.ProfileMedia;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.SocialItem;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.util.ProfileEventManager;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.ixsatro.android.commonlibrary.views.JLEditText;
import com.ixsatro.android.commonlibrary.views.JLTextView;

import java.util.ArrayList;
import java.util.List;

public class EditProfileContainerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows in adapter order; every position the RecyclerView asks about indexes straight into this
     * list.
     */
    private List<ProfileItem> mData;
    /**
     * Media for the strip, without entries whose type is "profile"; filled once in the
     * constructor.
     */
    private List<ProfileMedia> mProfileData;
    private Activity mContext;
    private AdapterInteractionListener mListener;
    /**
     * Lookup table for social rows, searched by socialId on every bind; overrideData writes new
     * values into it.
     */
    private ArrayList<SocialItem> mSocialItems;
    private School mSchool;
    private School mPreviousSchool;

    private LinearLayoutManager mLinearLayoutManager;
    private LinearLayoutManager mHobbiesLinearLayoutManager;

    private NewEditProfilePhotoAdapter mEditProfilePhotoAdapter;
    private HobbiesAdapter mHobbiesAdapter;
    private User mUser;
    /**
     * One-shot socialId whose row opens its editor on its next bind; handleNormalType empties it
     * after use.
     */
    private String mTargetItemSocialId;
    /**
     * When true, read-only rows become clickable and empty values show their prompt text.
     */
    private boolean mUserSelf;

    /**
     * mediaData must not be null, because filterOutProfile iterates it; mProfileData is allocated
     * first so the filter has a list to add to.
     */
    public EditProfileContainerAdapter(Activity context, List<ProfileItem> data, User user, List<ProfileMedia> mediaData, ArrayList<SocialItem> socialItems, boolean userSelf,
                                       String targetItemId, School school, School previousSchool) {
        mContext = context;
        mData = data;
        mProfileData = new ArrayList<>();
        filterOutProfile(mediaData);
        mUser = user;
        mSchool = school;
        mPreviousSchool = previousSchool;
        setSocialItems(socialItems, userSelf, targetItemId);

    }

    /**
     * Keeps each entry whose mediaType is not "profile", ignoring case; for types "photo",
     * "PROFILE", "video" the first and third are kept, and a null mediaType is kept too, since
     * equalsIgnoreCase(null) is false.
     */
    private void filterOutProfile(List<ProfileMedia> mediaData) {
        for (int i = 0; i < mediaData.size(); i++) {
            if (!"profile".equalsIgnoreCase(mediaData.get(i).mediaType)) {
                mProfileData.add(mediaData.get(i));
            }
        }
    }

    /**
     * Changes only the stored URL and sends no change notification, so the header picks up the new
     * image on its next bind.
     */
    public void updateUserProfile(String profileUrl) {
        mUser.profileImageUrl = profileUrl;
    }

    private void setSocialItems(ArrayList<SocialItem> socialItems, boolean userSelf, String targetItemId) {
        mSocialItems = socialItems;
        mUserSelf = userSelf;
        mTargetItemSocialId = targetItemId;
    }

    /**
     * Returns at once on a null list or id; otherwise refreshes only the first row with a matching
     * socialId.
     */
    public void updateItem(String socialId) {
        Log.d("birthdayTest", "updateItem EditprofileContainerAdapter called socialId:" + socialId);
        if (mData == null || socialId == null) {
            return;
        }
        for (int i = 0; i < mData.size(); i++) {
            String mSocialId = mData.get(i).socialId;
            Log.d("birthdayTest", "current socialId:" + mSocialId);
            if (socialId.equals(mSocialId)) {
                Log.d("birthdayTest", "mSocialId:" + mSocialId);
                // Row "4" gets its body rebuilt from the user's birthday before the refresh, so
                // the birthday text shows the formatted date and not a stale prompt.
                if (!TextUtil.isEmptyOrNull(mSocialId) && mSocialId.equals("4") && mUser != null) {
                    mData.get(i).body = TimeUtil.getDataInProfileMMDDYYYY(mUser.birthday);
                }
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * The school, previous school and user are replaced before the null check, so they change even
     * when there are no social items; socialId must not be null.
     */
    public void overrideData(String socialId, String value, School school, School previousSchool, User user) {
        mSchool = school;
        mPreviousSchool = previousSchool;
        mUser = user;
        if (mSocialItems == null) {
            return;
        }
        for (int i = 0; i < mSocialItems.size(); i++) {
            String mSocialId = mSocialItems.get(i).socialId;
            if (socialId.equals(mSocialId)) {
                mSocialItems.get(i).value = value;
                break;
            }
        }
        // Social item "9" is the value the PHOTO_NAME row reads, so position 1 is refreshed too.
        if ("9".equals(socialId)) {
            notifyItemChanged(1);
        }
        for (int i = 0; i < mData.size(); i++) {
            if (socialId.equals(mData.get(i).socialId)) {
                // For "4" the body is formatted from the passed value rather than from
                // mUser.birthday.
                if ("4".equals(socialId)) {
                    Log.d("test", "overridedata update birthday:"+value);
                    mData.get(i).body = TimeUtil.getDataInProfileMMDDYYYY(value);
                }
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Swaps in the caller's list and rebinds every row.
     */
    public void updateData(List<ProfileItem> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public List<ProfileItem> getData() {
        return mData;
    }

    /**
     * Does nothing until onCreateViewHolder has built the photo adapter; the full refresh rebinds
     * the media row with the shorter list.
     */
    public void removeMedia(String mediaId) {
        if (mEditProfilePhotoAdapter != null) {
            mEditProfilePhotoAdapter.removeData(mediaId);
            notifyDataSetChanged();
        }
    }

    public void setListener(AdapterInteractionListener listener) {
        mListener = listener;
    }

    /**
     * Every call builds a new photo adapter, hobbies adapter and two layout managers and stores
     * them in the fields, so the media and hobbies rows attach whichever set was made last.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mEditProfilePhotoAdapter = new NewEditProfilePhotoAdapter(mContext, mProfileData, mListener);
        // The hobby list is a fixed set of three entries built here, not taken from the user.
        List<Hobby> hobbies = new ArrayList<>();
        hobbies.add(new Hobby("Ballet", "http://pre11.deviantart.net/c737/th/pre/i/2015/002/5/9/game_of__thrones___the_iron_throne_png_by_sampleartist-d7wlw11.png"));
        hobbies.add(new Hobby("Vegetarian", "http://www.queensradio.co.uk/wp-content/uploads/2013/08/Game-of-Thrones.png"));
        hobbies.add(new Hobby("Music Festival", "http://vignette2.wikia.nocookie.net/gameofthrones/images/e/e3/Season2CastEW.png/revision/latest?cb=20120316191822"));

        mHobbiesAdapter = new HobbiesAdapter(mContext, hobbies);

        mLinearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);

        mHobbiesLinearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);

        LayoutInflater inflater = LayoutInflater.from(mContext);
        ItemHolder holder = null;
        // The case numbers must match the item-type ordinals that getItemViewType returns; cases 2
        // and 4 inflate the same layout.
        switch (viewType) {
            case 0:
                View editProfileMedias = inflater.inflate(R.layout.profile_media_view, parent, false);
                holder = new ItemHolder(editProfileMedias);
                break;
            case 1:
                View photoWithName = inflater.inflate(R.layout.profile_photo_with_name_view, parent, false);
                holder = new ItemHolder(photoWithName);
                break;
            case 2:
                View profileItem = inflater.inflate(R.layout.profile_regular_item_with_action_view, parent, false);
                holder = new ItemHolder(profileItem);
                break;
            case 3:
                View hobbiesItem = inflater.inflate(R.layout.profile_hobbies_view, parent, false);
                holder = new ItemHolder(hobbiesItem);
                break;
            case 4:
                View regularItem = inflater.inflate(R.layout.profile_regular_item_with_action_view, parent, false);
                holder = new ItemHolder(regularItem);
                break;


        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // Declaration order of the item-type enum defines the view-type numbers used in
        // onCreateViewHolder.
        return mData.get(position).type.ordinal();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        handleViewHolder((ItemHolder) holder, position);
    }

    /**
     * An out-of-range position or a missing user leaves the holder exactly as it was last bound.
     */
    private void handleViewHolder(final ItemHolder holder, int position) {

        if (mData.size() <= position || position < 0) {
            return;
        }
        if (mUser == null) {
            return;
        }
        // Holders are recycled across row types, so text, enabled state, visibility, fonts and
        // click listeners from an earlier row are reset before the type-specific code runs.
        if (holder.body != null) {
            holder.body.setText("");
            holder.body.setEnabled(true);
            if (!(holder.body.isShown())) {
                holder.body.setVisibility(View.VISIBLE);
            }
        }
        if (holder.hint != null) {
            holder.hint.setText("");
        }
        if (holder.title != null) {
            holder.title.setText("");
        }
        if (holder.birthdayContainer != null) {
            holder.birthdayContainer.setOnClickListener(null);
        }
        if (holder.arrow != null) {
            holder.arrow.setVisibility(View.GONE);
        }
        if (holder.container != null) {
            holder.container.setEnabled(false);
        }
        if (holder.bodyTextView != null) {
            holder.bodyTextView.setVisibility(View.GONE);
            holder.bodyTextView.setFont("fonts/ProximaNova-Regular.otf");
            holder.bodyTextView.setOnClickListener(null);
        }

        ProfileItem item = mData.get(position);
        if (item != null) {
            switch (item.type) {
                case MEDIA:
                    handleEditPhoto(holder);
                    break;
                case PHOTO_NAME:
                    if (holder.photo != null && mUser != null && !TextUtil.isEmptyOrNull(mUser.profileImageUrl)) {
                        // The listener's return value tells Glide whether it handled the result
                        // itself: for a bitmap it sets the image and a dark tint and returns true;
                        // for a GIF it only tints and returns false, so Glide still shows the
                        // animated drawable.
                        ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mContext, mUser.profileImageUrl, holder.photo, new RequestListener() {
                            @Override
                            public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                                // Returning false on failure lets Glide run its own error
                                // handling.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                                if (resource instanceof GlideBitmapDrawable) {
                                    holder.photo.setImageBitmap(((GlideBitmapDrawable) resource).getBitmap());
                                    holder.photo.setColorFilter(ContextCompat.getColor(mContext, R.color.black_80), PorterDuff.Mode.SRC_ATOP);
                                    return true;
                                } else if (resource instanceof GifDrawable) {
                                    holder.photo.setColorFilter(ContextCompat.getColor(mContext, R.color.black_80), PorterDuff.Mode.SRC_ATOP);
                                    return false;
                                }
                                return true;
                            }
                        });
                        // Tapping the header photo sends action code 170 to the listener.
                        holder.photo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                launchCamera();
                            }
                        });
                    }
                    // The header's name field is social item "9"; an empty value shows the item's
                    // promptText as a purple hint, and updateNormalField adds the save-on-blur
                    // wiring.
                    SocialItem socialItem = getTitleFromSocialItem("9");
                    if (holder.body != null && socialItem != null) {
                        if (!TextUtil.isEmptyOrNull(socialItem.value)) {
                            holder.body.setText(socialItem.value);
                        } else {
                            holder.body.setHintTextColor(ContextCompat.getColor(mContext, R.color.text_light_purple));
                            holder.body.setHint(socialItem.promptText);
                        }
                        updateNormalField(holder, socialItem);
                    }
                    // The settings icon sends action code 188.
                    if (holder.settingIcon != null) {
                        holder.settingIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                launchSetting();
                            }
                        });
                    }
                    break;
                case REGULAR_ITEM:
                    // VIEW mode rows are read-only text; every other mode goes to the editable
                    // path, which needs a socialId; mode must not be null.
                    if (mData.get(position).mode.equals(ProfileItem.ITEM_MODE.VIEW)) {
                        handleProfileItem(holder, position);
                    } else {
                        handleSocialItem(holder, position);
                    }
                    Log.d("ProfileContainerAdapter", "holder.body" + holder.body);
                    break;
                case HOBBIES:
                    if (holder.title != null) {
                        holder.title.setText(item.title);
                    }
                    handleHobbies(holder);
                    break;
                // holder.title is not null-checked here, so this layout must contain the title
                // view whenever the item has a title.
                case REGULAR_ITEM_WITH_ACTION:
                    Log.d("UploadTest", "item.hint:" + item.hint + "item.hint == null:" + (item.hint == null));
                    if (!TextUtil.isEmptyOrNull(item.title)) {
                        holder.title.setText(item.title);
                    }
                    // The edit field is hidden and the body is shown as selectable plain text
                    // instead.
                    if (holder.body != null) {
                        holder.body.setVisibility(View.GONE);
                    }
                    if (holder.bodyTextView != null) {
                        holder.bodyTextView.setVisibility(View.VISIBLE);
                        holder.bodyTextView.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                        holder.bodyTextView.setText(item.body);
                        holder.bodyTextView.setTextIsSelectable(true);
                    }
                    break;
            }
        }
    }

    /**
     * Without a listener the tap is dropped.
     */
    private void launchSetting() {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("action_code", 188);
            mListener.onAdaptertInteraction(bundle);
        }
    }

    private void handleHobbies(ItemHolder holder) {
        if (holder.recyclerView != null) {
            // Attaches the most recently created hobbies adapter and horizontal layout manager to
            // the nested list.
            holder.recyclerView.setHasFixedSize(true);
            holder.recyclerView.setLayoutManager(mHobbiesLinearLayoutManager);
            holder.recyclerView.setAdapter(mHobbiesAdapter);
        }
    }

    /**
     * Points the nested list at the most recently created photo adapter, which holds mProfileData.
     */
    private void handleEditPhoto(ItemHolder holder) {
        Log.d("NewEditProfile", " handleEditPhoto (holder.recyclerView != null):" + (holder.recyclerView != null));
        if (holder.recyclerView != null) {
            holder.recyclerView.setLayoutManager(mLinearLayoutManager);
            holder.recyclerView.setAdapter(mEditProfilePhotoAdapter);
            Log.d("NewEditProfile", " size:" + mEditProfilePhotoAdapter.getItemCount());
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * SHOW_FORCED keeps the keyboard up until it is explicitly hidden.
     */
    private void showSoftwareKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void launchCamera() {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("action_code", 170);
            mListener.onAdaptertInteraction(bundle);
        }
    }

    /**
     * On focus loss the text is saved through ProfileEventManager.updateSocial only when it
     * differs from the item's value: with value "Ann", leaving "Ann" sends nothing while "Anna"
     * sends an update.
     */
    private void updateNormalField(final ItemHolder holder, final SocialItem socialItem) {
        holder.body.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d("updateTest", "edittext focus changed");
                if (!hasFocus) {
                    if (!holder.body.getText().toString().equals(socialItem.value)) {
                        ProfileEventManager.updateSocial(mContext, socialItem.socialId, holder.body.getText().toString());
                    }
                }
            }
        });


        // Enter or the Done action hides the keyboard and clears focus, which fires the focus
        // listener above and so saves the text; returning false lets the default editor handling
        // continue.
        holder.body.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyBoard(holder.body);
                    holder.body.clearFocus();
                }
                return false;
            }
        });

        // The holder remembers its last watcher so a rebind removes it rather than stacking
        // watchers on the same field.
        if (holder.bodyWatcher != null) {
            holder.body.removeTextChangedListener(holder.bodyWatcher);
        }
        // Only items "2" and "9" get the hint-restoring watcher; all others get a do-nothing
        // watcher, kept so the next bind has something to remove.
        if (!"2".equals(socialItem.socialId) && !"9".equals(socialItem.socialId)) {
            holder.bodyWatcher = new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }

            };
        } else {
            holder.bodyWatcher = getEditTextWatcher(holder, socialItem);
        }
        holder.body.addTextChangedListener(holder.bodyWatcher);
    }

    /**
     * Watcher that puts back the purple prompt hint whenever the text becomes empty.
     */
    private TextWatcher getEditTextWatcher(final ItemHolder holder, final SocialItem socialItem) {
        return new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // restore the prompt once the field is cleared
                if (s.length() == 0) {
                    holder.body.setHintTextColor(ContextCompat.getColor(mContext, R.color.text_light_purple));
                    holder.body.setHint(socialItem.promptText);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        };
    }

    /**
     * Returns a click listener that opens school selection for the given row.
     */
    private View.OnClickListener getSelectSchoolClickListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToSelectSchool(position);
            }
        };
    }

    /**
     * Sends action code 172 with the user's birthday string and the row position; mUser is read at
     * click time, so it reflects any later overrideData call.
     */
    private View.OnClickListener getChangeBirthdayClickListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("action_code", 172);
                    bundle.putString("date", mUser.birthday);
                    bundle.putInt("item_change_position", position);
                    mListener.onAdaptertInteraction(bundle);
                }
            }
        };
    }

    /**
     * Builds an editable social row; the length limit is applied before the null check, and
     * updateTextLimit ignores a null item.
     */
    private void handleNormalType(final ItemHolder holder, final int position) {

        final SocialItem socialItem = getTitleFromSocialItem(mData.get(position).socialId);
        Log.d("dataTest", "handleNormalType position:" + position + " socialItem:" + socialItem);
        updateTextLimit(holder, socialItem);
        if (socialItem != null) {

            Log.d("dataTest", "socialItem value:" + socialItem.value + " name:" + socialItem.socialItemName);
            holder.title.setText(socialItem.socialItemName);

            // For school, both the text view and the container open school selection, and the hint
            // and arrow are shown.
            if ("3".equals(socialItem.socialId)) {
                if (holder.bodyTextView != null) {
                    holder.bodyTextView.setVisibility(View.VISIBLE);
                    holder.bodyTextView.setOnClickListener(getSelectSchoolClickListener(position));
                }
                if (holder.container != null) {
                    holder.container.setEnabled(true);
                    holder.container.setOnClickListener(getSelectSchoolClickListener(position));
                }
                holder.hint.setText(mContext.getString(R.string.edit_profile_school_hint));
                holder.arrow.setVisibility(View.VISIBLE);
            }
            // With an empty value the row's body is overwritten with promptText and shown as a
            // hint; the birthday branch below then reads that body.
            if (TextUtil.isEmptyOrNull(socialItem.value)) {
                mData.get(position).body = socialItem.promptText;
                holder.body.setHint(mData.get(position).body);
                holder.body.setHintTextColor(ContextCompat.getColor(mContext, R.color.text_light_purple));
            } else {
                holder.body.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                holder.body.setText(socialItem.value);
            }

            // Birthday hides the edit field behind a text view. Example: value "" and promptText
            // "Add birthday" make the body "Add birthday", so the first branch shows the prompt in
            // purple italics. A non-empty value shows the body, such as a date written by
            // updateItem. The third branch runs only when the body is empty, and then formats
            // mUser.birthday.
            if ("4".equals(socialItem.socialId)) {
                if (holder.bodyTextView != null) {
                    holder.body.setVisibility(View.GONE);
                    holder.bodyTextView.setVisibility(View.VISIBLE);
                    holder.bodyTextView.setOnClickListener(getChangeBirthdayClickListener(position));
                }
                if (!TextUtil.isEmptyOrNull(mData.get(position).body)) {
                    if (TextUtil.isEmptyOrNull(socialItem.value)) {
                        holder.bodyTextView.setText(socialItem.promptText);
                        holder.bodyTextView.setTextColor(ContextCompat.getColor(mContext, R.color.text_light_purple));
                        holder.bodyTextView.setFont("fonts/ProximaNova-RegularIt.otf");
                    } else {
                        holder.bodyTextView.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                        holder.bodyTextView.setText(mData.get(position).body);
                    }
                } else {
                    holder.bodyTextView.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                    holder.bodyTextView.setText(TimeUtil.getDataInProfileMMDDYYYY(mUser.birthday));
                }
                holder.arrow.setVisibility(View.VISIBLE);
                if (holder.container != null) {
                    holder.container.setEnabled(true);
                    holder.container.setOnClickListener(getChangeBirthdayClickListener(position));
                }
            } else if ("3".equals(socialItem.socialId)) {
                holder.body.setEnabled(false);
                holder.body.setText("");
                holder.body.setHint("");
                if (mSchool == null || TextUtil.isEmptyOrNull(mSchool.schoolId) || mSchool.schoolId.equals("0")) {
                    Log.d("schoolLeaveTest", "fall into right loop");
                    holder.bodyTextView.setText(socialItem.promptText);
                    holder.bodyTextView.setTextColor(ContextCompat.getColor(mContext, R.color.text_light_purple));
                    holder.bodyTextView.setFont("fonts/ProximaNova-RegularIt.otf");
                } else {
                    Log.d("schoolLeaveTest", "fall into wrong loop");
                    holder.bodyTextView.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                    holder.bodyTextView.setText(mSchool.name);
                }
            } else {
                // For plain text rows, tapping the container focuses the edit field and forces the
                // keyboard up.
                if (holder.container != null) {
                    holder.container.setEnabled(true);
                    holder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            holder.body.requestFocus();
                            showSoftwareKeyboard();
                        }
                    });
                }
            }


            updateNormalField(holder, socialItem);
            // The target row opens its editor on its first bind: school sends 171, birthday sends
            // 172 with the date, and any other item focuses the field with the keyboard. Clearing
            // the id afterwards keeps later rebinds from repeating it.
            if (!TextUtil.isEmptyOrNull(mTargetItemSocialId)
                    && mTargetItemSocialId.equals(socialItem.socialId)) {
                if ("3".equals(socialItem.socialId)) {
                    if (mListener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("action_code", 171);
                        bundle.putInt("item_change_position", position);
                        mListener.onAdaptertInteraction(bundle);
                    }
                } else if ("4".equals(socialItem.socialId)) {
                    if (mListener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("action_code", 172);
                        bundle.putString("date", mUser.birthday);
                        bundle.putInt("item_change_position", position);
                        mListener.onAdaptertInteraction(bundle);
                    }
                } else {
                    InputMethodManager inputMethodMgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    holder.body.requestFocus();
                    Log.d("softwarekeyboarTest", "show software keyboard");
                }
                mTargetItemSocialId = "";
            }
        }

    }

    /**
     * Builds a read-only row; with no matching social item nothing is filled in past the reset.
     */
    private void handleProfileItem(final ItemHolder holder, int position) {
        final SocialItem socialItem = getTitleFromSocialItem(mData.get(position).socialId);
        if (socialItem != null) {
            Log.d("dataTest", "handleProfileItem item:" + socialItem.toString());
            if (holder.title != null) {
                holder.title.setText(socialItem.socialItemName);
            }
            if (holder.arrow != null && holder.arrow.isShown()) {
                holder.arrow.setVisibility(View.GONE);
            }
            if (holder.body != null) {
                holder.body.setVisibility(View.GONE);
                holder.body.setEnabled(false);
            }
            if (holder.bodyTextView != null) {
                holder.bodyTextView.setVisibility(View.VISIBLE);
                holder.bodyTextView.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                holder.bodyTextView.setText(socialItem.value);
                holder.bodyTextView.setTextIsSelectable(true);
            }
            // For birthday, the owner's own non-empty birthday is shown in full through
            // getDataInProfileMMDDYYYY; otherwise the item's value goes through the month-day
            // formatter.
            if ("4".equals(socialItem.socialId)) {
                Log.d("birthdayTest", "user :" + mUser.birthday + "//mUserSelf:" + mUserSelf + "//mUser.birthday:" + mUser.birthday);
                if (mUserSelf && !TextUtil.isEmptyOrNull(mUser.birthday)) {
                    holder.bodyTextView.setText(TimeUtil.getDataInProfileMMDDYYYY(mUser.birthday));
                } else {
                    holder.bodyTextView.setText(TimeUtil.getDateInProfileActivityMMDD(socialItem.value));
                }
            } else if ("3".equals(socialItem.socialId)) {
                // On the owner's profile the school row shows the stored school name, the arrow
                // and the edit field.
                if (mUserSelf) {
                    if (mSchool != null) {
                        holder.bodyTextView.setText(mSchool.name);
                    }
                    if (holder.arrow != null) {
                        holder.arrow.setVisibility(View.VISIBLE);
                    }
                    if (holder.body != null) {
                        holder.body.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Turns off the selection enabled above, so the text view can take the click listeners
            // set next.
            holder.bodyTextView.setTextIsSelectable(false);
            // On the owner's profile both the text and the container send action code 178 with the
            // social id; holder.container must exist in this layout when mUserSelf is true.
            if (mUserSelf) {
                holder.container.setEnabled(true);
                holder.bodyTextView.setOnClickListener(getChangeSelfFromProfileClickListener(socialItem.socialId));
                holder.container.setOnClickListener(getChangeSelfFromProfileClickListener(socialItem.socialId));
            }
            // For an empty value the owner sees the prompt in purple italics, and the click
            // listeners set above are replaced with calls to
            // ProfileEventManager.changeSelfSocialFromProfileActivity.
            if (mUserSelf && TextUtil.isEmptyOrNull(socialItem.value)) {
                Log.d("birthdayTest", "social Name:" + socialItem.socialItemName +
                        "//value:" + socialItem.value);
                holder.body.setVisibility(View.GONE);
                holder.body.setEnabled(false);
                holder.bodyTextView.setVisibility(View.VISIBLE);
                Log.d("birthdayTest", " if(mUserSelf && TextUtil.isEmptyOrNull(socialItem.value)) {// called:" + socialItem.promptText);
                holder.bodyTextView.setText(socialItem.promptText);
                holder.bodyTextView.setTextColor(ContextCompat.getColor(mContext, R.color.text_light_purple));
                holder.bodyTextView.setFont("fonts/ProximaNova-RegularIt.otf");
                holder.bodyTextView.setFocusable(false);
                holder.bodyTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProfileEventManager.changeSelfSocialFromProfileActivity(mContext, socialItem.socialId);
                    }
                });
                holder.container.setEnabled(true);
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProfileEventManager.changeSelfSocialFromProfileActivity(mContext, socialItem.socialId);
                    }

                });
                // A school with a name shows that name in black with the school hint, while the
                // replaced click listeners stay in place.
                if ("3".equals(socialItem.socialId) && mSchool != null
                        && !TextUtil.isEmptyOrNull(mSchool.name)) {
                    holder.body.setVisibility(View.VISIBLE);
                    holder.bodyTextView.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                    holder.bodyTextView.setFont("fonts/ProximaNova-Regular.otf");
                    holder.bodyTextView.setText(mSchool.name);
                    if (holder.hint != null) {
                        holder.hint.setText(mContext.getString(R.string.edit_profile_school_hint));
                    }
                }
            }
        }
    }

    /**
     * A null view is ignored; otherwise the keyboard is hidden through the view's window token.
     */
    private void hideKeyBoard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Linear search that returns the first item whose socialId matches, or null when the list is
     * null or nothing matches; socialId must not be null, since equals is called on it.
     */
    public SocialItem getTitleFromSocialItem(String socialId) {
        if (mSocialItems != null) {
            for (int i = 0; i < mSocialItems.size(); i++) {
                if (socialId.equals(mSocialItems.get(i).socialId)) {
                    return mSocialItems.get(i);
                }
            }
        }
        return null;
    }

    /**
     * The item's textLimit becomes the field's maximum length; setFilters replaces any filters a
     * recycled field kept from an earlier row.
     */
    private void updateTextLimit(ItemHolder holder, SocialItem socialItem) {
        if (socialItem == null || holder.body == null) {
            return;
        }
        holder.body.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(Integer.valueOf(socialItem.textLimit))
        });
    }

    /**
     * Rows without a socialId keep the cleared state from handleViewHolder.
     */
    private void handleSocialItem(ItemHolder holder, int position) {
        if (!TextUtil.isEmptyOrNull(mData.get(position).socialId)) {
            handleNormalType(holder, position);
        }
    }

    /**
     * Looks up every widget any row layout may hold; those missing from the inflated layout stay
     * null, which is why binding checks most fields before use.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        protected JLTextView title;
        protected JLEditText body;
        protected JLTextView hint;
        protected ImageView arrow;
        protected RecyclerView recyclerView;
        protected ImageView photo;
        protected RelativeLayout container;
        protected LinearLayout birthdayContainer;
        protected JLTextView bodyTextView;
        protected ImageView settingIcon;
        /**
         * The watcher currently attached to body, kept so updateNormalField can detach it on
         * rebind.
         */
        protected TextWatcher bodyWatcher;

        public ItemHolder(View itemView) {
            super(itemView);
            title = (JLTextView) itemView.findViewById(R.id.view_edit_text_title);
            body = (JLEditText) itemView.findViewById(R.id.view_edit_text_body);
            hint = (JLTextView) itemView.findViewById(R.id.view_edit_text_select_hint);
            arrow = (ImageView) itemView.findViewById(R.id.view_edit_text_arrow);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.edit_recycler_view);
            photo = (ImageView) itemView.findViewById(R.id.photo_name_image);
            container = (RelativeLayout) itemView.findViewById(R.id.action_view_container);
            birthdayContainer = (LinearLayout) itemView.findViewById(R.id.regular_item_container);
            bodyTextView = (JLTextView) itemView.findViewById(R.id.view_text_view_body);
            settingIcon = (ImageView) itemView.findViewById(R.id.button_edit_setting);
        }
    }

    /**
     * Sends action code 171 with the row position, so the listener knows which row to refresh
     * after a school is picked.
     */
    private void goToSelectSchool(int position) {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("action_code", 171);
            bundle.putInt("item_change_position", position);
            mListener.onAdaptertInteraction(bundle);
        }
    }

    /**
     * Sends action code 178 with interaction_adapter 29 and the row's social id; nothing happens
     * without a listener.
     */
    private View.OnClickListener getChangeSelfFromProfileClickListener(final String socialId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("test", "getChangeSelfBirthdayClickListener clicked");
                if (mListener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("interaction_adapter", 29);
                    bundle.putInt("action_code", 178);
                    bundle.putString("social_id", socialId);
                    mListener.onAdaptertInteraction(bundle);
                }
            }
        };
    }

}
