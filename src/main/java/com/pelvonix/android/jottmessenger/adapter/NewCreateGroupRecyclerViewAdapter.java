/*
 * A RecyclerView adapter that lists either app users (ADD_FRIENDS) or device contacts
 * (INVITE_FRIENDS), one mode at a time. setUsers and setContacts switch the mode, store the list
 * and redraw. When the active list is empty, getItemCount still reports one row, and
 * onBindViewHolder turns it into a "no results" message. Tapping a row flips that item's selected
 * flag and reports it through the Listener, so setListener must be called before any row is bound
 * or clicked. If a user's school name is not cached, binding fetches it, stores it in
 * SchoolManager and redraws the list.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.SchoolManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.db.UserTouchManager;
import com.pelvonix.android.jottmessenger.db.UserVerificationManager;
import com.pelvonix.android.jottmessenger.model.DeviceContact;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.response.SchoolNameResponse;
import com.pelvonix.android.jottmessenger.mqtt.MQTTUtil;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.DialogUtil.ConfirmListener;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;
import com.ixsatro.android.commonlibrary.views.JLTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NewCreateGroupRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types of this list.
     */
    private static final int TYPE_ADD_FRIENDS = 0;

	private static final int TYPE_INVITE_FRIENDS = 1;

	/**
	 * Used to inflate layouts, read strings and convert dp, and cast to Activity for image
	 * loading, so it must be an Activity.
	 */
	private Context ctx;
	private LayoutInflater mInflater;
	private String searchWord = "";
	private ArrayList<User> users = new ArrayList<User>();
	private ArrayList<DeviceContact> contacts = new ArrayList<DeviceContact>();
	private Mode mMode = Mode.ADD_FRIENDS;
	private Listener listener;
	/**
	 * Search text put into the no-results message; null or empty input is stored as "".
	 */
	private String mSearchName = "";
	private UserManager userManager;
	private UserTouchManager userTouchManager;
	private SchoolManager schoolManager;
	/**
	 * Whether user rows show a select indicator and toggle on tap; false unless the two-argument
	 * constructor sets it.
	 */
	private boolean itemsSelectable;

	public enum Mode {
		ADD_FRIENDS, INVITE_FRIENDS
	}

	/**
	 * Gets the manager singletons through init before any row is bound, because binding and clicks
	 * use them.
	 */
	public NewCreateGroupRecyclerViewAdapter(Context context) {
		ctx = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init();
	}
	
	public NewCreateGroupRecyclerViewAdapter(Context context, boolean canSelect) {
		this(context);
		itemsSelectable = canSelect;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		RecyclerView.ViewHolder createHolder;
		// Both row kinds use this holder class. The invite layout's height is forced to 70dp,
		// converted to pixels for the current screen.
		if (viewType == TYPE_ADD_FRIENDS) {
			createHolder = new CreateGroupHolder(mInflater.inflate(R.layout.view_user_list_item, viewGroup, false));
		} else {
			View v = mInflater.inflate(R.layout.list_item_invite, viewGroup, false);
			RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)v.getLayoutParams();
			params.height = (int)TextUtil.dpToPixel(70, ctx);
			v.setLayoutParams(params);
			createHolder = new CreateGroupHolder(v);
		}
		
		
		return createHolder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		final RecyclerView.ViewHolder holder = viewHolder;

		// Holders are recycled, so each branch sets visibility both ways; otherwise a row reused
		// from the placeholder would keep its views hidden.
		if (mMode.equals(Mode.ADD_FRIENDS)) {
			// Only the single placeholder row that getItemCount adds for an empty list matches
			// here.
			if (position==0 && users.size()==0) {
				ViewUtil.setGone(true, ((CreateGroupHolder)holder).userImage, ((CreateGroupHolder) holder).selectStatus, ((CreateGroupHolder)holder).nameContainer, ((CreateGroupHolder) holder).userInitials);
				ViewUtil.setGone(false, ((CreateGroupHolder)holder).textNoResult);
				
				if (!TextUtil.isEmptyOrNull(mSearchName)) {
					((CreateGroupHolder)holder).textNoResult.setText(ctx.getString(R.string.no_results_format,mSearchName));
				} else {
					((CreateGroupHolder)holder).textNoResult.setText(ctx.getString(R.string.no_contact));
				}
				// Stretches the placeholder to fill the list; the WRAP_CONTENT params below undo
				// this when the holder is later reused for a real user.
				TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				((CreateGroupHolder)holder).viewContainer.setLayoutParams(params);
			} else {
				ViewUtil.setGone(true, ((CreateGroupHolder)holder).textNoResult);
				ViewUtil.setGone(false, ((CreateGroupHolder)holder).userInitials, ((CreateGroupHolder)holder).userImage, ((CreateGroupHolder) holder).selectStatus, ((CreateGroupHolder)holder).nameContainer);
			}
			if (users.size()>0) {
				TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				((CreateGroupHolder)holder).viewContainer.setLayoutParams(params);
				
				final User user = users.get(position);
			
				((CreateGroupHolder)holder).userName.setVisibility(View.GONE);
				if (user.isJottUser()) {
				} else {
				}
				
				final String profileImageUrl = user.profileImageUrl;
				
				String properName = user.getProperName().trim();
				// Initials take the first letter of each word of the trimmed name. Empty pieces
				// from repeated spaces are skipped, so "ann  lee" gives "AL".
				String [] splitName = properName.split(" ");
				String initials = "";
				for (String part : splitName) {
					if (part.length()>0)
						initials = initials + part.substring(0, 1).toUpperCase();
				}
				
				((CreateGroupHolder)holder).userInitials.setText(initials);

				if(!ViewUtil.isEmpty(profileImageUrl)) {
					// The context is cast to Activity here, so the adapter must be created with an
					// Activity.
					ManagerFactory.getSharedContext().getImageLoaderManager().loadImage((Activity) ctx, profileImageUrl, ((CreateGroupHolder) holder).userImage);
				} else if (user.userId.equals("1")) {
					ManagerFactory.getSharedContext().getImageLoaderManager().loadImage((Activity)ctx, profileImageUrl, ((CreateGroupHolder) holder).userImage);
				} else {
					((CreateGroupHolder) holder).userImage.setImageDrawable(null);
				} 

				if (user.isJottUser()) {
					// App users are shown as first name plus last-name initial, so "Ann Lee"
					// becomes "Ann L". Other users get the full proper name.
					if (splitName.length > 1 && splitName[1].length() > 0) {
						((CreateGroupHolder)holder).fullName.setText(splitName[0] + " " + splitName[1].charAt(0));
					} else {
						((CreateGroupHolder)holder).fullName.setText(splitName[0]);
					}
				} else {
					((CreateGroupHolder)holder).fullName.setText(user.getProperName());
				}

				// The fetch happens only while the school is missing from SchoolManager. After a
				// failed request, each later bind of such a row asks again. After a successful
				// one, the cache lookup stops further calls.
				if (!ViewUtil.isEmpty(user.schoolId)&&!user.schoolId.equals("0")
						&& schoolManager.getSchoolNameWithId(user.schoolId) == null)
					getSchoolNameCallback(user.schoolId);

				((CreateGroupHolder)holder).background.setOnClickListener(getOnClickListener(user, holder));
				((CreateGroupHolder)holder).fullName.setOnClickListener(getOnClickListener(user, holder));

				((CreateGroupHolder)holder).userImage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping the avatar opens the profile through the listener instead of
						// changing the selection.
						listener.onUserProfileClicked(user);

					}
				});

				if (itemsSelectable) {
					((CreateGroupHolder)holder).selectStatus.setVisibility(View.VISIBLE);
					// Users already in the group get no indicator, and their row clicks are
					// ignored in getOnClickListener.
					if (user.alreadyInGroup) {
						((CreateGroupHolder)holder).selectStatus.setVisibility(View.GONE);
					} else if (user.selected)
						((CreateGroupHolder)holder).selectStatus.setImageResource(R.drawable.ic_check_create_group);
					else 
						((CreateGroupHolder)holder).selectStatus.setImageResource(R.drawable.ic_plus_create_group);

				}
			}


		} else if(mMode.equals(Mode.INVITE_FRIENDS)) {

			// This is the contacts placeholder row. Here the whole background is stretched, not
			// viewContainer.
			if (position==0 && contacts.size()==0) {
				ViewUtil.setGone(true, ((CreateGroupHolder)holder).addButton, ((CreateGroupHolder)holder).textKey, ((CreateGroupHolder)holder).nameText, ((CreateGroupHolder)holder).selectStatus);
				ViewUtil.setGone(false, ((CreateGroupHolder)holder).textNoResult);			
				
				if (!TextUtil.isEmptyOrNull(mSearchName)) {
					((CreateGroupHolder)holder).textNoResult.setText(ctx.getString(R.string.no_results_format,mSearchName));
				} else {
					((CreateGroupHolder)holder).textNoResult.setText(ctx.getString(R.string.no_contact));
				}
				TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				((CreateGroupHolder)holder).background.setLayoutParams(params);
			} else {
				ViewUtil.setGone(false, ((CreateGroupHolder)holder).textKey, ((CreateGroupHolder)holder).nameText, ((CreateGroupHolder) holder).selectStatus);
				ViewUtil.setGone(true, ((CreateGroupHolder)holder).textNoResult, ((CreateGroupHolder)holder).addButton);
			}

			if (contacts.size()>0) {
				TableRow.LayoutParams params = new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				((CreateGroupHolder)holder).background.setLayoutParams(params);

				final DeviceContact contact = contacts.get(position);

				Log.d("kkkk", "contact record id:" + contact.recordId);


				((CreateGroupHolder) holder).nameText.setText(contact.name);

				// The subtitle shows the first phone number if it exists, otherwise the first
				// email.
				if (contact.phones != null && contact.phones.size() > 0 && contact.phones.get(0) != null && contact.phones.get(0).number != null) {
					((CreateGroupHolder)holder).textKey.setText(contact.phones.get(0).number);
				} else if (contact.emails != null && contact.emails.size() > 0) {
					((CreateGroupHolder)holder).textKey.setText(contact.emails.get(0));
				}

				
				if (contact.selected) {
					((CreateGroupHolder)holder).selectStatus.setImageResource(R.drawable.ic_check_create_group);
				} else {
					((CreateGroupHolder) holder).selectStatus.setImageResource(R.drawable.ic_plus_create_group);
				}

				((CreateGroupHolder)holder).background.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// The listener is called before the flag flips, so it still sees the
						// previous selected state.
						listener.onUserSelected(contact);
						contact.selected = !contact.selected;
						
						if (contact.selected) {
							if (((CreateGroupHolder)holder).selectStatus != null)
								((CreateGroupHolder)holder).selectStatus.setImageResource(R.drawable.ic_check_create_group);
						} else {
							if (((CreateGroupHolder)holder).selectStatus != null)
								((CreateGroupHolder)holder).selectStatus.setImageResource(R.drawable.ic_plus_create_group);
						}
					}
				});
			}
		}
	}

	/**
	 * Accepts a User or a DeviceContact and clears selected on every equal entry of the matching
	 * list. The work is posted to a Handler built on the calling thread's Looper, so the caller
	 * needs a Looper thread. The change appears after the posted run calls notifyDataSetChanged.
	 */
	public void unSelectUser(final Object user) {
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				
				if (user instanceof User) {
					for (User mUser : users) {
						if (mUser.equals(user)) {
							mUser.selected = false;
						}
					}
				} else if (user instanceof DeviceContact) {
					for (DeviceContact dContact : contacts) {
						if (dContact.equals(user)) {
							dContact.selected = false;
						}
					}
				}
				
				notifyDataSetChanged();
				
			}
		};
		
		handler.post(runnable);
		
		
	}
	
	/**
	 * Counterpart of unSelectUser for users only. It is posted the same way and marks every equal
	 * entry as selected.
	 */
	public void selectUser(final User user) {
		Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				for (User mUser : users) {
					if (mUser.equals(user)) {
						mUser.selected = true;
					}
				}
				
				notifyDataSetChanged();
				
			}
		};
		
		handler.post(runnable);
	}

	/**
	 * Returns the selected flag of the first equal entry. It returns false when nothing matches or
	 * the object is neither a User nor a DeviceContact.
	 */
	public boolean isUserSelected(Object user) {
		if (user instanceof User) {
			for (User mUser : users) {
				if (mUser.equals(user)) {
					return mUser.selected;
				}
			}
		} else if (user instanceof DeviceContact) {
			for (DeviceContact dContact : contacts) {
				if (dContact.equals(user)) {
					return dContact.selected;
				}
			}
		}
		
		return false;
		
	}
	
	
	/**
	 * Does not redraw; the caller must notify or set a list afterwards, since getItemCount and
	 * getItemViewType read the mode.
	 */
	public void setMode(Mode mode) {
		mMode = mode;
	}



	/**
	 * Interface the UI must implement to handle callbacks.
	 * 
	 * 
	 */
	public static interface Listener {
		/**
		 * When the user selects a user or contact
		 */
		public void onUserSelected(Object user);
		/**
		 * When the user selects a profile
		 */
		public void onUserProfileClicked(User player);
	}

	/**
	 * Sets the list of users
	 * 
	 * @param users
	 */
	public void setUsers(ArrayList<User> users) {
		// Keeps the caller's list object itself (a reference, not a copy), so add(User) and clear
		// later change that same list.
		mMode = Mode.ADD_FRIENDS;
		this.users = users;
		notifyDataSetChanged();
	}
	
	/**
	 * Switches to contact mode and keeps the caller's list. A null or empty search name is stored
	 * as "".
	 */
	public void setContacts(ArrayList<DeviceContact> contacts, String searchName) {
		mMode = Mode.INVITE_FRIENDS;
		this.contacts = contacts;
		
		if (TextUtil.isEmptyOrNull(searchName))
			mSearchName = "";
		else
			mSearchName = searchName;
		
		notifyDataSetChanged();
	}

	/**
	 * An empty list still yields one row, the placeholder. For example, 0 users gives 1 row and 5
	 * users give 5.
	 */
	@Override
	public int getItemCount() {
		if (mMode == Mode.ADD_FRIENDS)
			return users.size()==0 ? 1 : users.size();
		else
			return contacts.size()==0 ? 1 : contacts.size();
	}

	public Mode getMode() {
		return mMode;
	}
	/**
	 * Replaces the list with the given users.
	 * 
	 * @param users
	 */
	public void add(List<User> users) {
		// Copies the given list, unlike setUsers, and leaves the mode and search name unchanged.
		this.users = new ArrayList<User>(users);

		notifyDataSetChanged();
	}

	/**
	 * Same as add(List) but also sets the search name used by the no-results text.
	 */
	public void add(List<User> users, String searchName) {
		this.users = new ArrayList<User>(users);

		if (TextUtil.isEmptyOrNull(searchName))
			mSearchName = "";
		else
			mSearchName = searchName;

		notifyDataSetChanged();
	}


	/**
	 * Replaces the list with the given user and updates the view.
	 * 
	 * @param user
	 */
	public void add(User user) {
		// Empties the current users list in place and leaves just this one user.
		users.clear();
		users.add(user);
		notifyDataSetChanged();
	}

	/**
	 * Removes all items from the list.
	 */
	public void clear() {
		// Only users are cleared; the contact list stays as it was.
		users.clear();
		notifyDataSetChanged();
	}

	private void init() {
		userManager = UserManager.getInstance();
		userTouchManager = UserTouchManager.getInstance();
		schoolManager = SchoolManager.getInstance();
	}


	/**
	 * Builds the tap handler for a user row. Without selection the tap just reports the user. With
	 * selection, it either toggles the user or offers a verification request.
	 */
	private OnClickListener getOnClickListener(final User user, final RecyclerView.ViewHolder holder) {
		return new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (itemsSelectable) {
					if (user.alreadyInGroup) return;

					// Unconfirmed users may only pick contacts or users who touched them; schoolmates get a verification prompt
					if ((UserPrefs.getInstance().getUser().confirmed == 1) || userManager.isUserAContact(user.userId)  || userTouchManager.didUserTouchMe(user.userId)) {

						listener.onUserSelected(user);
						user.selected = !user.selected;
						
						if (user.selected) {
							if (((CreateGroupHolder)holder).selectStatus != null)
								((CreateGroupHolder)holder).selectStatus.setImageResource(R.drawable.ic_check_create_group);
						} else {
							if (((CreateGroupHolder)holder).selectStatus != null)
								((CreateGroupHolder)holder).selectStatus.setImageResource(R.drawable.ic_plus_create_group);
						}
					} else {
						// Reached when the current account is unconfirmed and the target is
						// neither a contact nor someone who touched it. Only a target with the
						// same non-empty, non-"0" school gets the prompt; any other tap does
						// nothing.
						if (!ViewUtil.isEmpty(UserPrefs.getInstance().getUser().schoolId)&&!UserPrefs.getInstance().getUser().schoolId.equals("0")) {
							if (user.schoolId != null) {
								if (user.schoolId.equals(UserPrefs.getInstance().getUser().schoolId)) {
									// The prompt uses the first word of the target's proper name,
									// together with the current user's school name.
									DialogUtil.showCustomConfirmDialog(ctx.getString(R.string.need_to_verify_to_send_text, user.getProperName().split(" ")[0], UserPrefs.getInstance().getUserSchool().name, user.getProperName().split(" ")[0]), ctx, new ConfirmListener() {										
										@Override
										public void didConfirm() {
											// A request is stored and sent only if none was
											// recorded for this user before. The "request sent"
											// message is shown every time the dialog is confirmed.
											if (!UserVerificationManager.getInstance().didIRequestUser(user.userId)) {

												// The request is recorded before the MQTT message
												// goes out.
												UserVerificationManager.getInstance().setIRequestedUser(user.userId, 0);
												MQTTUtil.sendVerificationRequest(user.userId, UserPrefs.getInstance().getUserSchool().name, user.pushToken,user.blockedBy);

											}

											DialogUtil.showMessageDialog(ctx.getString(R.string.verification_request_sent_format, user.getProperName().split(" ")[0]), ctx,null);
										}

										@Override
										public void didCancel() {

										}
									}, R.string.yes, R.string.cancel);
								}
							}
						} 
					}
				} else {
					listener.onUserSelected(user);
				}
			}
		};
	}

	/**
	 * On error nothing is stored or redrawn. On success the name is saved as a single-item list
	 * and the whole list is rebound so rows can use it.
	 */
	public void getSchoolNameCallback(final String schoolId) {

		ManagerFactory.getSharedContext().getNetworkCallManager().getSchoolName(schoolId, new JLResponseManagerListener<SchoolNameResponse>() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
			}

			@Override
			public void onResponse(SchoolNameResponse schoolNameResponse) {

				School school = new School();
				school.schoolId = schoolId;
				school.name = schoolNameResponse.name;
				List<School> schools = new ArrayList<School>();

				schools.add(school);
				schoolManager.insertOrUpdate(schools);
				notifyDataSetChanged();


			}

			@Override
			public SchoolNameResponse parseResponse(String arg0) {
				// Converts the raw response body into a SchoolNameResponse before onResponse
				// receives it.
				return JottContextWrapper.readValue(arg0, SchoolNameResponse.class);
			}
		});

	}

	/**
	 * One holder for both layouts. findViewById returns null for ids missing from the inflated
	 * layout, so some fields stay null depending on the row kind, which is why the click handlers
	 * check selectStatus for null.
	 */
	public class CreateGroupHolder extends RecyclerView.ViewHolder {
		protected JLTextView userInitials;
		protected CircleImageView userImage;
		protected ImageView selectStatus;
		protected JLTextView fullName;
		protected JLTextView userName;
		protected RelativeLayout background;
		protected JLTextView addButton;
		protected JLTextView textKey;
		protected JLTextView nameText;
		protected JLTextView textNoResult;
		protected RelativeLayout viewContainer;
		protected LinearLayout nameContainer;
		
		public CreateGroupHolder(View itemView) {
			super(itemView);
			
			userInitials = (JLTextView)itemView.findViewById(R.id.label_user_initials);
			userImage = (CircleImageView)itemView.findViewById(R.id.image_user);
			selectStatus = (ImageView)itemView.findViewById(R.id.image_select_status);
			fullName = (JLTextView)itemView.findViewById(R.id.text_full_name);
			userName = (JLTextView)itemView.findViewById(R.id.text_user_name);
			background = (RelativeLayout)itemView.findViewById(R.id.background);
			addButton = (JLTextView)itemView.findViewById(R.id.btn_add);
			textKey = (JLTextView)itemView.findViewById(R.id.text_key);
			nameText = (JLTextView)itemView.findViewById(R.id.text_name);
			textNoResult = (JLTextView)itemView.findViewById(R.id.text_no_results);
			nameContainer = (LinearLayout)itemView.findViewById(R.id.user_list_item_name_container);			
			// Looks up the same id as background, so both fields point to the same view.
			viewContainer = (RelativeLayout)itemView.findViewById(R.id.background);
		}
	}

	/**
	 * Every row has the same type for a given mode; changing the mode makes RecyclerView create
	 * holders from the other layout.
	 */
	@Override
	public int getItemViewType(int position) {
		return mMode == Mode.ADD_FRIENDS ? TYPE_ADD_FRIENDS : TYPE_INVITE_FRIENDS;
	}
	
	/**
	 * Required before use: bind and click code call the listener without a null check.
	 */
	public void setListener(Listener listener) {
		this.listener = listener;
	}

}
