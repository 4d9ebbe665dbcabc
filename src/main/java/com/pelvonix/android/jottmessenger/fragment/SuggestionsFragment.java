/*
 * Runs a swipeable deck of two stacked cards that offers server-side user suggestions (add or
 * ignore) and device-contact invite suggestions (invite or pass), and falls back to a prompt panel
 * when nothing is left. On start, getSuggestions either reads cached lists from UserManager and
 * DeviceContactManager or fetches them through getDefaultSuggestions and getInviteSuggestions;
 * both paths end in didGetSuggestions, which calls setImage to draw the cards or
 * setPromptContainer to show the prompt. Swipes reported by SuggestionsTouchListener, and the
 * three action buttons, go through onSwipeComplete, which sends a network call whose callback ends
 * in onActionComplete to advance and redraw. All these methods share the suggestions and
 * inviteSuggestions lists, currentSuggestionIndex, suggestionCounter, isTopViewInvite and mode.
 * The host activity is told about loads, adds and processed cards through the Listener interface.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.DeviceContactManager;
import com.pelvonix.android.jottmessenger.db.PendingMessageManager;
import com.pelvonix.android.jottmessenger.db.SchoolManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.APIError;
import com.pelvonix.android.jottmessenger.model.ContactsResult;
import com.pelvonix.android.jottmessenger.model.DeviceContact;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.SingleDeviceContact;
import com.pelvonix.android.jottmessenger.model.Suggestion;
import com.pelvonix.android.jottmessenger.model.SyncContacsEvent;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.request.SyncContactsRequest;
import com.pelvonix.android.jottmessenger.model.response.InviteSuggestionsResponse;
import com.pelvonix.android.jottmessenger.model.response.SchoolNameResponse;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.model.response.SuggestionsResponse;
import com.pelvonix.android.jottmessenger.util.ContactsUtil;
import com.pelvonix.android.jottmessenger.util.DefaultPrefs;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.SuggestionsTouchListener;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;
import com.ixsatro.android.commonlibrary.util.AnimUtil;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.droidparts.util.IOUtils;

/**
 * Receives swipe progress and completion from the SuggestionsTouchListener set on imageContainer,
 * clicks from the action buttons, skip label and prompt button, and raw touches from the action
 * buttons.
 */
public class SuggestionsFragment extends JLFragment implements SuggestionsTouchListener.Listener, View.OnClickListener, View.OnTouchListener {

	/** The Pick screen will be in one of these modes.
	 */
	public enum PICK_MODE {
		/**
		 * updateModeUI maps each value to an indicator text, a background and the single action
		 * button shown as pressed; DEFAULT also hides the indicator.
		 */
		YES, NO, SKIP, DEFAULT,
	}

    /**
     * In DEFAULT the card deck is shown; SYNC_CONTACTS and OUT_OF_SUGGESTIONS show the prompt
     * panel, and setMode only moves the mode forward in the order DEFAULT, SYNC_CONTACTS,
     * OUT_OF_SUGGESTIONS.
     */
    enum Mode {
        DEFAULT,
        SYNC_CONTACTS,
	    OUT_OF_SUGGESTIONS,
    }

    /**
     * Decides which branch getSuggestions takes and what the skip label and prompt button do in
     * onClick.
     */
    private Mode mode = Mode.DEFAULT;
	private RelativeLayout imageContainer2;
	/**
	 * Shared by both suggestion cards: setTopViewSuggestion only assigns it while it is null, and
	 * setBottomViewSuggestion reassigns it to the suggestion it draws, so after an action the top
	 * card reuses the suggestion the bottom card last showed.
	 */
	private Suggestion mCurrentSuggestion = null;
    /**
     * Same sharing as for user suggestions: setTopViewInvite only fills it while null, and
     * setBottomViewInvite reassigns it to the invite at index 0 or 1.
     */
    private SingleDeviceContact mCurrentInviteSuggestion = null;
	private TextView skipTV;
	private Button promptActionBtn;
	private TextView promptMsgTV;
	private TextView promptIconTV;
	private View promptContainer;
	private View content;
	private TextView userNetwork;
	private CircleImageView roundUserImage1;
	private CircleImageView roundUserImage2;
	private Button actionIndicator;
    private TextView keyText1;
    private TextView keyText2;
	private TextView mContactName;
	private TextView mContactData;
	private TextView mContactType;
	private TextView mContactName2;
	private TextView mContactData2;
	private TextView mContactType2;
	/**
	 * Entries before currentSuggestionIndex have been acted on; the list is replaced on each load,
	 * and synced or added suggestions are inserted at the current index so they are shown next.
	 */
	private ArrayList<Suggestion> suggestions = new ArrayList<>();
    /**
     * Consumed from the head: invite, pass and skip on an invite card each remove element 0, so
     * the top invite card is element 0.
     */
    private ArrayList<SingleDeviceContact> inviteSuggestions = new ArrayList<>();
	/**
	 * Only advances in onActionComplete when the top card was a user suggestion; didGetSuggestions
	 * resets it to 0 on every load.
	 */
	private int currentSuggestionIndex = 0;
    /**
     * Counts completed actions of every kind; setImage uses its remainder modulo 5 to decide when
     * an invite card joins the deck.
     */
    private int suggestionCounter = 0;
	private UserManager userManager;
	private SchoolManager schoolManager;
    private DeviceContactManager contactManager;
	private Dialog progressDialog;
	private RelativeLayout imageContainer;
	private Button addContactBtn;
	private Button ignoreContactBtn;
	private Button cancelContactBtn;
	/**
	 * Used in onSwipeProgress to scale the indicator alpha against horizontal and vertical swipe
	 * distance.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Set by setTopViewSuggestion or setTopViewInvite to the labels of the card on top, and shown
	 * on the indicator by updateModeUI for YES and NO.
	 */
	private String yesTxt = "";
	private String noTxt = "";
	/**
	 * Chooses what a swipe acts on: the head of inviteSuggestions when true, suggestions at
	 * currentSuggestionIndex when false; it also stops onActionComplete from advancing the index.
	 */
	private boolean isTopViewInvite = false;
	private boolean isBottomViewInvite = false;

	/**
	 * Assigned in onAttach from the host activity or replaced through setListener; load and action
	 * callbacks call it directly.
	 */
	private Listener listener;

	/**
	 * Reloads from the server unless the stored device suggestion time is positive and not older
	 * than the stored server time. Example: device 1000, server 900 returns at once; server 1100
	 * resets mode to DEFAULT and fetches.
	 */
	public void onLastSuggestTime() {
		long deviceTime = TimeUtil.getLongTime(UserPrefs.getInstance().getDeviceLastSuggestTime());
		long serverTime = TimeUtil.getLongTime(UserPrefs.getInstance().getLastSuggestTime());

		if (deviceTime > 0 && serverTime <= deviceTime) {
			return;
		} else {
			mode = Mode.DEFAULT;
			getDefaultSuggestions();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_suggestions, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Managers are fetched before initViews and getSuggestions, which both use them; the views
		// exist here because onCreateView has already returned the layout.
		userManager = UserManager.getInstance();
		schoolManager = SchoolManager.getInstance();
        contactManager = DeviceContactManager.getInstance();
		initViews();
		getSuggestions();
	}

	/**
	 * Called when the fragment gets attached to its activity, which must implement {@link Listener}.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement Listener fails at attach time with a
			// ClassCastException carrying the activity name.
			listener = (Listener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ContactsFragment.Listener");
		}
	}

	/**
	 * Binds every view and listener, and hides both the card content and the prompt until the
	 * first load decides which one to show.
	 */
	private void initViews() {
		progressDialog = DialogUtil.getProgressDialog(getActivity());
		promptContainer = getView().findViewById(R.id.view_prompt_suggestions);
		content = getView().findViewById(R.id.content);
		promptMsgTV = (TextView) getView().findViewById(R.id.text_prompt_msg);
		promptIconTV = (TextView) getView().findViewById(R.id.text_prompt_icon);
		promptActionBtn = (Button) getView().findViewById(R.id.btn_action);
		skipTV = (TextView) getView().findViewById(R.id.text_skip);
		userNetwork = (TextView) getView().findViewById(R.id.text_user_network);
		imageContainer2 = ((RelativeLayout) getView().findViewById(R.id.image_container2));
		roundUserImage1 = ((CircleImageView) getView().findViewById(R.id.round_image_user1));
		roundUserImage2 = ((CircleImageView) getView().findViewById(R.id.round_image_user2));
        keyText1 = ((TextView) getView().findViewById(R.id.key1));
        keyText2 = ((TextView) getView().findViewById(R.id.key2));
		mContactName = ((TextView) getView().findViewById(R.id.contact_name));
		mContactData = ((TextView) getView().findViewById(R.id.contact_data));
		mContactType = ((TextView) getView().findViewById(R.id.contact_type));
		mContactName2 = ((TextView) getView().findViewById(R.id.contact_name2));
		mContactData2 = ((TextView) getView().findViewById(R.id.contact_data2));
		mContactType2 = ((TextView) getView().findViewById(R.id.contact_type2));
		actionIndicator = ((Button) getView().findViewById(R.id.btn_action_indicator));
		addContactBtn = ((Button) getView().findViewById(R.id.btn_add));
		ignoreContactBtn = ((Button) getView().findViewById(R.id.btn_ignore));
		cancelContactBtn = ((Button) getView().findViewById(R.id.btn_cancel));
		imageContainer = ((RelativeLayout) getView().findViewById(R.id.image_container));
		skipTV.setOnClickListener(this);
		promptActionBtn.setOnClickListener(this);
		addContactBtn.setOnTouchListener(this);
		addContactBtn.setOnClickListener(this);
		ignoreContactBtn.setOnTouchListener(this);
		ignoreContactBtn.setOnClickListener(this);
		cancelContactBtn.setOnTouchListener(this);
		cancelContactBtn.setOnClickListener(this);
		// The touch listener receives the device width and height and reports back through
		// onSwipeProgress, onSwipeComplete and onSwipeCancelled.
		imageContainer.setOnTouchListener(new SuggestionsTouchListener(ViewUtil.getDeviceWidth(), ViewUtil
				.getDeviceHeight(), this));
		// The indicator starts fully transparent and gone; onSwipeProgress makes it visible and
		// raises its alpha as the card moves.
		actionIndicator.setAlpha(0);
		actionIndicator.setVisibility(View.GONE);
		// Removing the transformation method drops the buttons' default all-caps display, so the
		// labels appear exactly as set.
		actionIndicator.setTransformationMethod(null);
		addContactBtn.setTransformationMethod(null);
		ignoreContactBtn.setTransformationMethod(null);

		TextUtil.setJottIconFont(promptIconTV);
		screenWidth = ViewUtil.getDeviceWidth();
		screenHeight = ViewUtil.getDeviceHeight();

		// Neither panel is visible until setImage or setPromptContainer picks one.
		ViewUtil.setGone(true, content, promptContainer);
		AnimUtil.startAnimation(getActivity(), imageContainer);
	}

	@Override
	public void onSwipeComplete(SuggestionsTouchListener.SWIPE_STATE state) {
	      Log.d("onSwipeComplete", "state:" +state.name());
		switch (state) {
			case LEFT_TO_RIGHT:
                if (isTopViewInvite) {
                    Log.d("onSwipeComplete", "isTopViewInvite");
                    this.inviteContact();
                } else {
                    // When the index has run past the user suggestions, no request is sent and
                    // both cards are redrawn as invite cards.
                    if (currentSuggestionIndex < suggestions.size()) {
                        Log.d("onSwipeComplete", "current Index:" +currentSuggestionIndex);
                        final String contactUserId = suggestions.get(currentSuggestionIndex).userId;
                        // The action is stored locally before the request so it is kept even if
                        // the network call fails.
                        userManager.setSuggestionAction(contactUserId, User.SuggestionAction.ADD.ordinal());
                        Log.d("onSwipeComplete", "contact User Id:" +contactUserId);
                        Log.d("onSwipeComplete", "contact User Id confirmed:");
                        // Both outcomes insert the user as a contact, tell the host and complete
                        // the action; only the error path also queues the add in
                        // PendingMessageManager, and only success calls MiscUtil.updateUser.
                        ManagerFactory.getSharedContext().getNetworkCallManager().addContact(contactUserId, new JLResponseManagerListener<SimpleStatusResponse>() {
                            @Override
                            public void onResponse(SimpleStatusResponse data) {
	                            UserManager.getInstance().insertOrUpdateContact(UserManager.getInstance().selectUserWithId(contactUserId));
                                listener.addedSuggestedContact(contactUserId);
	                            MiscUtil.updateUser(contactUserId);
                                onActionComplete();
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                PendingMessageManager.getInstance().addContact(contactUserId);
                                UserManager.getInstance().insertOrUpdateContact(UserManager.getInstance().selectUserWithId(contactUserId));
                                listener.addedSuggestedContact(contactUserId);
                                onActionComplete();
                            }

                            @Override
                            public SimpleStatusResponse parseResponse(String responseString) {
                                return JottContextWrapper.readValue(responseString, SimpleStatusResponse.class);
                            }
                        });
                    } else {
                        progressDialog.dismiss();
                        setTopViewInvite();
                        setBottomViewInvite();
                    }
                }
                break;

			case RIGHT_TO_LEFT:
                if (isTopViewInvite) {
                    Log.d("onSwipeComplete", "ignore invite suggestion:");
                    this.ignoreInviteSuggestion();
                } else {
                    if (currentSuggestionIndex < suggestions.size()) {
                            Log.d("onSwipeComplete", "ignore invite suggestion index:" +currentSuggestionIndex);
                            // The first ignore needs a confirmation dialog; confirming sets the
                            // preference, so later ignores go straight to the request.
                            if (UserPrefs.getInstance().getDidShowFirstIgnoreContactConfirmation()) {
                            Log.d("onSwipeComplete", "ignore suggestion:");
                            userManager.setSuggestionAction(suggestions.get(currentSuggestionIndex).userId, User.SuggestionAction.IGNORE.ordinal());
                            ignoreSuggestion(suggestions.get(currentSuggestionIndex).userId);
                        } else {
                            // The dialog message uses the first space-separated word of the
                            // suggestion's name.
                            DialogUtil.showCustomConfirmDialog(MiscUtil.loadString(R.string.ignore_contact_format,
                                            suggestions.get(currentSuggestionIndex).name.split(" ")[0]),
                                    getActivity(),
                                    new DialogUtil.ConfirmListener() {
                                        @Override
                                        public void didConfirm() {
                                            Log.d("contactTest", "Suggetsion Fragment called");
                                            UserPrefs.getInstance().setDidShowFirstIgnoreContactConfirmation();
                                            // Checked again because the dialog answers later, when
                                            // the list or index may have changed.
                                            if (currentSuggestionIndex < suggestions.size()) {
                                                userManager.setSuggestionAction(suggestions.get(currentSuggestionIndex).userId, User.SuggestionAction.IGNORE.ordinal());
                                                ignoreSuggestion(suggestions.get(currentSuggestionIndex).userId);
                                            }
                                        }

                                        @Override
                                        public void didCancel() {
                                            // Cancelling puts the swiped card back in place, since
                                            // the touch listener left it moved and rotated.
                                            progressDialog.dismiss();
                                            imageContainer.setRotation(0);
                                            imageContainer.setTranslationX(0);
                                            imageContainer.setTranslationY(0);
                                            updateModeUI(PICK_MODE.DEFAULT);
                                        }
                                    }, R.string.remove, R.string.cancel);
                        }
	                } else {
                        progressDialog.dismiss();
                        setTopViewInvite();
                        setBottomViewInvite();
                        // With the index past the user suggestions, a pass drops the top invite
                        // locally without a request.
                        if (isTopViewInvite && inviteSuggestions.size() > 0) {
                            this.inviteSuggestions.remove(0);
                        }
	                }
                }
                break;
			case BOTTOM_TO_TOP:
			case TOP_TO_BOTTOM:
                // Skipping an invite drops it locally with no request; skipping a user suggestion
                // just lets onActionComplete move the index forward.
                if (this.isTopViewInvite && inviteSuggestions.size() > 0) {
                    this.inviteSuggestions.remove(0);
                }
                onActionComplete();
				break;
			default:
				break;
		}
		// Runs as soon as the switch ends, before any network callback, so the indicator and
		// pressed buttons return to their resting state at once.
		updateModeUI(PICK_MODE.DEFAULT);
	}

    /**
     * Marks the head invite in the local store, removes it from the list and sends it alone to the
     * server; either response completes the action. With an empty list nothing happens and
     * onActionComplete is not called.
     */
    private void inviteContact() {
        if (inviteSuggestions.size() > 0) {
            final SingleDeviceContact contact = inviteSuggestions.get(0);
            contactManager.inviteContact(contact);
            this.inviteSuggestions.remove(0);
            List<DeviceContact> contacts = new ArrayList<>();
            DeviceContact deviceContact = new DeviceContact(contact);
            contacts.add(deviceContact);
            ManagerFactory.getSharedContext().getNetworkCallManager().inviteContacts(null, contacts, "invite", new JLResponseManagerListener<SimpleStatusResponse>() {
                @Override
                public void onResponse(SimpleStatusResponse data) {
                    onActionComplete();
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    onActionComplete();
                }

                @Override
                public SimpleStatusResponse parseResponse(String responseString) {
                    return null;
                }
            });
        }

    }

    /**
     * Removes the head invite and reports it to the server keyed by email, or by phone when there
     * is no email; a contact with neither completes locally without a request. An empty list does
     * nothing.
     */
    private void ignoreInviteSuggestion() {
        if (inviteSuggestions.size() > 0) {
            SingleDeviceContact contact = inviteSuggestions.get(0);
            contactManager.ignoreContact(contact);
            this.inviteSuggestions.remove(0);
            String key = null;
            if (contact.email != null) {
                key = contact.email;
            } else if (contact.phone != null){
                key = contact.phone;
            }
            if (key == null) {
                onActionComplete();
            } else {
                ManagerFactory.getSharedContext().getNetworkCallManager().ignoreInviteSuggestion(key, new JLResponseManagerListener<SimpleStatusResponse>() {
                    @Override
                    public void onResponse(SimpleStatusResponse data) {
                        onActionComplete();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onActionComplete();
                    }

                    @Override
                    public SimpleStatusResponse parseResponse(String responseString) {
                        return JottContextWrapper.readValue(responseString, SimpleStatusResponse.class);
                    }
                });
            }
        }
    }

	@Override
	public void onSwipeProgress(SuggestionsTouchListener.SWIPE_STATE state, int progress) {
		Log.d("Swiper", "onSwipeProgress:" +state.name() + " progress:" + progress);
		this.actionIndicator.setVisibility(View.VISIBLE);
		switch (state) {
			case LEFT_TO_RIGHT:
				actionIndicator.setAlpha((progress * 3.0f / ((float) this.screenWidth) > 1.0f) ? 1.0f : progress
						* 3.0f / ((float) this.screenWidth));
				updateModeUI(PICK_MODE.YES);
				break;
			case RIGHT_TO_LEFT:
				actionIndicator.setAlpha((progress * 3.0f / ((float) this.screenWidth) > 1.0f) ? 1.0f : progress
						* 3.0f / ((float) this.screenWidth));
				updateModeUI(PICK_MODE.NO);
				break;
			case BOTTOM_TO_TOP:
			case TOP_TO_BOTTOM:
				updateModeUI(PICK_MODE.SKIP);
				actionIndicator.setAlpha((progress * 3.0f / ((float) this.screenHeight) > 1.0f) ? 1.0f : progress
						* 3.0f / ((float) this.screenHeight));
				break;
			default:
				updateModeUI(PICK_MODE.DEFAULT);
				break;
		}
	}

	/**
	 * Each setClick method leaves exactly one action button pressed: YES presses add, NO presses
	 * cancel and SKIP presses ignore, matching the gestures onClick sends for those buttons.
	 */
	private void setClickYes() {
		this.ignoreContactBtn.setPressed(false);
		this.cancelContactBtn.setPressed(false);
		this.addContactBtn.setPressed(true);
	}

	private void setClickNo() {
		this.ignoreContactBtn.setPressed(false);
		this.cancelContactBtn.setPressed(true);
		this.addContactBtn.setPressed(false);
	}

	private void setClickSkip() {
		this.ignoreContactBtn.setPressed(true);
		this.cancelContactBtn.setPressed(false);
		this.addContactBtn.setPressed(false);
	}

	private void setClickDefault() {
		this.ignoreContactBtn.setPressed(false);
		this.cancelContactBtn.setPressed(false);
		this.addContactBtn.setPressed(false);
	}

	/**
	 * YES, NO and SKIP change only text and background, so the indicator is visible only after
	 * onSwipeProgress has shown it.
	 */
	private void updateModeUI(PICK_MODE newMode) {
		switch (newMode) {
			case YES:
				actionIndicator.setText(yesTxt);
				actionIndicator.setBackgroundResource(R.drawable.bg_round_corner_green);
				setClickYes();
				break;
			case NO:
				actionIndicator.setText(noTxt);
				actionIndicator.setBackgroundResource(R.drawable.bg_round_corner_red);
				setClickNo();
				break;
			case SKIP:
				actionIndicator.setText(getText(R.string.skip));
				actionIndicator.setBackgroundResource(R.drawable.bg_round_corner_purple);
				setClickSkip();
				break;
			case DEFAULT:
				actionIndicator.setVisibility(View.GONE);
				actionIndicator.setText("");
				actionIndicator.setBackgroundResource(R.drawable.bg_round_corner);
				setClickDefault();
				break;
			default:
				break;
		}
	}

	@Override
	public void onSwipeCancelled() {
		updateModeUI(PICK_MODE.DEFAULT);
	}

	/**
	 * Advances past the processed card and shows the next one, or the prompt when nothing is left.
	 */
	private void onActionComplete() {
	    Log.d("onSwipeComplete", "onActionComplete()  suggestion index:" +currentSuggestionIndex);
	      Log.d("onSwipeComplete", "onActionComplete()  invite size:" +inviteSuggestions.size());
		// Invite cards are removed from the head of their list, so only a processed user
		// suggestion moves the index.
		if (!isTopViewInvite) {
			listener.onSuggestionProcessed();
			currentSuggestionIndex++;
		}
	      Log.d("onSwipeComplete", "onActionComplete()  suggestion index:" +currentSuggestionIndex);
		this.suggestionCounter++;

        // Both sources used up leads to the prompt panel through setMode.
        if (currentSuggestionIndex >= suggestions.size() && inviteSuggestions.size() <= 0) {
			setMode();
        } else if((currentSuggestionIndex > 2)) {

			if(mode == Mode.DEFAULT && !UserPrefs.getInstance().getDidSyncContacts() && !UserPrefs.getInstance().getDidSkipSyncContacts() && inviteSuggestions.size() < 1) {
				listener.onLoadedSuggestions(new ArrayList<Suggestion>(), 0);
				setMode();
			} else {
				setImage();
			}
        } else {
            setImage();
        }

		// Closes any progress dialog opened by the action or the loads it triggered.
		progressDialog.dismiss();
	}

	/**
	 * Prefers an invite when asked and one exists, then the user suggestion at the index, and
	 * falls back to an invite card.
	 */
	private void setTopView(boolean addInvite) {
        if (addInvite && inviteSuggestions.size() > 0) {
            setTopViewInvite();
        } else if (currentSuggestionIndex < suggestions.size()) {
            setTopViewSuggestion();
        } else {
            setTopViewInvite();
        }
	}

	/**
	 * Uses size - 1 because the bottom card shows the next suggestion. Example: 3 suggestions with
	 * index 2 has no next one, so an invite card is drawn instead.
	 */
	private void setBottomView(boolean addInvite) {
        if (addInvite && inviteSuggestions.size() > 0) {
            setBottomViewInvite();
        } else if (currentSuggestionIndex < suggestions.size() - 1) {
            setBottomViewSuggestion();
        } else {
            setBottomViewInvite();
        }
	}

	/**
	 * Resets the swiped container to its rest position, then chooses the two cards. With no user
	 * suggestions both are invites; otherwise, while invites remain, a counter ending in 3 modulo
	 * 5 puts an invite on the bottom and one ending in 4 on top. Example: counter 3 shows
	 * suggestion over invite, 4 shows invite over suggestion, 5 shows two suggestions.
	 */
	private void setImage() {
		ViewUtil.setGone(false, this.content);
		ViewUtil.setGone(true, this.promptContainer);
		imageContainer.setTranslationX(0);
		imageContainer.setTranslationY(0);
		imageContainer.setRotation(0);
		actionIndicator.setText("");
        if (suggestions.size() < 1 && inviteSuggestions.size() > 0) {
            setTopView(true);
            setBottomView(true);
        } else if (suggestionCounter % 5 == 3 && inviteSuggestions.size() > 0) {
            setTopView(false);
            setBottomView(true);
        } else if (suggestionCounter % 5 == 4 && inviteSuggestions.size() > 0) {
            setTopView(true);
            setBottomView(false);
        } else {
            setTopView(false);
            setBottomView(false);
        }
	}

	private void setTopViewSuggestion() {
	Log.d("onSwipeComplete", "setTopViewSuggestion:" + suggestions.size());
		// Skipped while the fragment is detached, because image loading and resource lookups need
		// an attached activity.
		if (getActivity() != null && isAdded()) {
            this.isTopViewInvite = false;
            ViewUtil.setGone(false, roundUserImage1, userNetwork);
            // Only fills it when empty; after a redraw it still holds what setBottomViewSuggestion
            // assigned, which is the suggestion at the new index once the index has advanced.
            if (mCurrentSuggestion == null ) {
                mCurrentSuggestion = suggestions.get(currentSuggestionIndex);
            }

		Log.d("onSwipeComplete", "setTopViewSuggestion:" + mCurrentSuggestion.userId);
			if (currentSuggestionIndex < suggestions.size() && !ViewUtil.isEmpty(mCurrentSuggestion.profile) && isAdded()) {
				ManagerFactory.getSharedContext().getImageLoaderManager()
						.loadImage(getActivity(), mCurrentSuggestion.profile, roundUserImage1);
			} else {
				roundUserImage1.setImageResource(R.drawable.default_profile_image);
			}
			if (currentSuggestionIndex < suggestions.size()) {
				mContactName.setText(mCurrentSuggestion.name);
				// An empty school id or "0" counts as no school and clears the data and type
				// lines.
				if(!ViewUtil.isEmpty(mCurrentSuggestion.schoolId) && !mCurrentSuggestion.schoolId.equals("0")) {
					// The cached school name is used when present; otherwise the lines are cleared
					// and the name is requested, stored in SchoolManager for next time and shown
					// on success, while an error leaves them blank.
					String schoolName = schoolManager.getSchoolNameWithId(mCurrentSuggestion.schoolId);
					if(schoolName != null) {
						mContactData.setText(schoolName);
						mContactType.setText("(classmate)");
					} else {
						mContactData.setText("");
						mContactType.setText("");
						ManagerFactory.getSharedContext().getNetworkCallManager().getSchoolName(mCurrentSuggestion.schoolId, new JLResponseManagerListener<SchoolNameResponse>() {
							@Override
							public void onResponse(SchoolNameResponse success) {
								School schoolObj = new School();
								schoolObj.schoolId = mCurrentSuggestion.schoolId;
								schoolObj.name = success.name;
								List<School> schools = new ArrayList<School>();
								schools.add(schoolObj);
								schoolManager.insertOrUpdate(schools);
								mContactData.setText(schoolObj.name);
								mContactType.setText("(classmate)");
							}
							@Override
							public void onErrorResponse(VolleyError error) {}
							@Override
							public SchoolNameResponse parseResponse(String responseString) {
								return JottContextWrapper.readValue(responseString, SchoolNameResponse.class);
							}
						});
					}
				}
				else {
					mContactData.setText("");
					mContactType.setText("");
				}
				userNetwork.setText(getResources().getString(R.string.add_contact));
			}

			// Suggestion cards use add and ignore as the button and indicator labels.
			yesTxt = getResources().getString(R.string.add);
			noTxt = getResources().getString(R.string.ignore);
			cancelContactBtn.setText(noTxt);
			addContactBtn.setText(yesTxt);
		}
	}

    private void setTopViewInvite() {
	Log.d("onSwipeComplete", "setTopViewInvite:" + inviteSuggestions.size());
		// Sets the invite flag only while attached; with an empty invite list it changes nothing
		// else on the card.
		if (getActivity() != null && isAdded()) {
            this.isTopViewInvite = true;
            if (inviteSuggestions.size() != 0) {
                ViewUtil.setGone(false, roundUserImage1, this.keyText1, userNetwork);
                if (mCurrentInviteSuggestion == null ) {
                    mCurrentInviteSuggestion = inviteSuggestions.get(0);
                }
		Log.d("onSwipeComplete", "setTopViewInvite:" + mCurrentInviteSuggestion.recordId);
                // The device contact's photo is read from the stream for its record id, decoded
                // and closed; with no stream the default image is shown.
                InputStream is = ContactsUtil.getContactPhotoUri(mCurrentInviteSuggestion.recordId);
                if (is != null) {
                    roundUserImage1.setImageBitmap(BitmapFactory.decodeStream(is));
                    IOUtils.silentlyClose(is);
                } else {
                    roundUserImage1.setImageResource(R.drawable.default_profile_image);
                }
                // A phone number is preferred over email for the data line; with neither, keyText1
                // and the type line are cleared.
                if (mCurrentInviteSuggestion.phone != null) {
                    mContactData.setText(mCurrentInviteSuggestion.phone);
                    mContactType.setText("(mobile)");
                } else if (mCurrentInviteSuggestion.email != null) {
                    mContactData.setText(mCurrentInviteSuggestion.email);
                    mContactType.setText("(email)");
                } else {
                    keyText1.setText("");
                    mContactType.setText("");
                }
                mContactName.setText(mCurrentInviteSuggestion.name);
                // The subtitle is formatted from the contact's name and count.
                String inviteMessage = getString(R.string.msg_invite_suggestion, mCurrentInviteSuggestion.name, mCurrentInviteSuggestion.count);
                userNetwork.setText(inviteMessage);

                // Invite cards use invite and pass as the button and indicator labels.
                yesTxt = getResources().getString(R.string.invite);
                noTxt = getResources().getString(R.string.pass);
                cancelContactBtn.setText(noTxt);
                addContactBtn.setText(yesTxt);
            }
		}
	}

	/**
	 * Under a user suggestion the bottom card shows the following suggestion; under an invite it
	 * shows the suggestion at the current index. With no such suggestion the bottom container is
	 * hidden.
	 */
	private void setBottomViewSuggestion() {
	Log.d("onSwipeComplete", "setBottomViewSuggestion:" + currentSuggestionIndex);
        this.isBottomViewInvite = false;
            imageContainer2.setVisibility(View.VISIBLE);
            if (!isTopViewInvite) {
                if (currentSuggestionIndex < suggestions.size() - 1) {
                    // Reassigning here lets setTopViewSuggestion reuse this suggestion after the
                    // index advances.
                    mCurrentSuggestion = suggestions.get(currentSuggestionIndex + 1);
                    if (!ViewUtil.isEmpty(mCurrentSuggestion.profile) && isAdded()) {
		Log.d("onSwipeComplete", "setBottomViewSuggestion:" + mCurrentSuggestion.userId);
                        ManagerFactory.getSharedContext().getImageLoaderManager()
                                .loadImage(getActivity(), mCurrentSuggestion.profile, roundUserImage2);
                    } else {
                        roundUserImage2.setImageResource(R.drawable.default_profile_image);
                    }
                    mContactName2.setText(mCurrentSuggestion.name);
					if(!ViewUtil.isEmpty(mCurrentSuggestion.schoolId) && !mCurrentSuggestion.schoolId.equals("0")) {
						String schoolName = schoolManager.getSchoolNameWithId(mCurrentSuggestion.schoolId);
						if(schoolName != null) {
							mContactData2.setText(schoolName);
						} else {
							mContactData2.setText("");
							ManagerFactory.getSharedContext().getNetworkCallManager().getSchoolName(mCurrentSuggestion.schoolId, new JLResponseManagerListener<SchoolNameResponse>() {
								@Override
								public void onResponse(SchoolNameResponse success) {
									School schoolObj = new School();
									schoolObj.schoolId = mCurrentSuggestion.schoolId;
									schoolObj.name = success.name;
									List<School> schools = new ArrayList<School>();
									schools.add(schoolObj);
									schoolManager.insertOrUpdate(schools);
									mContactData2.setText(schoolObj.name);
									mContactType2.setText("(classmate)");
								}
								@Override
								public void onErrorResponse(VolleyError error) {}
								@Override
								public SchoolNameResponse parseResponse(String responseString) {
									return JottContextWrapper.readValue(responseString, SchoolNameResponse.class);
								}
							});
						}
					} else {
						mContactData2.setText("");
					}
                    // Here the type line takes its text from the suggestion at the current index,
                    // the one on the top card.
                    mContactType2.setText(suggestions.get(currentSuggestionIndex).text);
                } else {
                    roundUserImage2.setImageBitmap(null);
                    imageContainer2.setVisibility(View.GONE);
                }
            } else {
                if (currentSuggestionIndex < suggestions.size()) {
                    mCurrentSuggestion = suggestions.get(currentSuggestionIndex);
                    if (!ViewUtil.isEmpty(mCurrentSuggestion.profile) && isAdded()) {
		Log.d("onSwipeComplete", "setBottomViewSuggestion:" + mCurrentSuggestion.userId);
                        ManagerFactory.getSharedContext().getImageLoaderManager()
                                .loadImage(getActivity(), mCurrentSuggestion.profile, roundUserImage2);
                    } else {
                        roundUserImage2.setImageResource(R.drawable.default_profile_image);
                    }
                    mContactName2.setText(mCurrentSuggestion.name);
					if(!ViewUtil.isEmpty(mCurrentSuggestion.schoolId) && !mCurrentSuggestion.schoolId.equals("0")) {
						String schoolName = schoolManager.getSchoolNameWithId(mCurrentSuggestion.schoolId);
						if(schoolName != null) {
							mContactData2.setText(schoolName);
						} else {
							mContactData2.setText("");
							ManagerFactory.getSharedContext().getNetworkCallManager().getSchoolName(mCurrentSuggestion.schoolId, new JLResponseManagerListener<SchoolNameResponse>() {
								@Override
								public void onResponse(SchoolNameResponse success) {
									School schoolObj = new School();
									schoolObj.schoolId = mCurrentSuggestion.schoolId;
									schoolObj.name = success.name;
									List<School> schools = new ArrayList<School>();
									schools.add(schoolObj);
									schoolManager.insertOrUpdate(schools);
									mContactData2.setText(schoolObj.name);
									mContactType2.setText("(classmate)");
								}
								@Override
								public void onErrorResponse(VolleyError error) {}
								@Override
								public SchoolNameResponse parseResponse(String responseString) {
									return JottContextWrapper.readValue(responseString, SchoolNameResponse.class);
								}
							});
						}
					} else {
						mContactData2.setText("");
					}
                    mContactType2.setText(mCurrentSuggestion.text);
                } else {
                    imageContainer2.setVisibility(View.GONE);
                }
            }

	}


    /**
     * The bottom invite card is drawn unless the list is empty or its single entry is already on
     * top. Example: top invite with 2 invites shows index 1; top invite with 1 invite hides the
     * container; top suggestion with 1 invite shows index 0.
     */
    private void setBottomViewInvite() {
        Log.d("onSwipeComplete", "setBottomViewInvite:" + inviteSuggestions.size());
        this.isBottomViewInvite = true;
        if (inviteSuggestions.size() != 0 && (!this.isTopViewInvite || inviteSuggestions.size() != 1)) {
            imageContainer2.setVisibility(View.VISIBLE);
            if (!this.isTopViewInvite || inviteSuggestions.size() >= 2) {
                // The top card already shows the first invite, so the bottom one shows the next.
                int sugIndex = 0;
                if (isTopViewInvite) {
                    sugIndex = 1;
                }
                mCurrentInviteSuggestion = inviteSuggestions.get(sugIndex);
                Log.d("onSwipeComplete", "setBottomViewInvite:" + mCurrentInviteSuggestion.recordId);
                InputStream is = ContactsUtil.getContactPhotoUri(mCurrentInviteSuggestion.recordId);
                if (is != null) {
                    roundUserImage2.setImageBitmap(BitmapFactory.decodeStream(is));
                    IOUtils.silentlyClose(is);
                } else {
                    roundUserImage2.setImageResource(R.drawable.default_profile_image);
                }
                if (mCurrentInviteSuggestion.phone != null) {
                    mContactData2.setText(mCurrentInviteSuggestion.phone);
                    mContactType2.setText("(mobile)");
                } else if (mCurrentInviteSuggestion.email != null) {
                    mContactData2.setText(mCurrentInviteSuggestion.email);
                    mContactType2.setText("(email)");
                } else {
                    mContactType2.setText("");
                }
                mContactName2.setText(mCurrentInviteSuggestion.name);
            }
        } else {
            imageContainer2.setVisibility(View.GONE);
        }
    }

	@Override
	public void onClick(View v) {
		// The buttons reuse the swipe path: add acts as a right swipe, cancel as a left swipe,
		// ignore as a vertical skip.
		if (v == addContactBtn) {
			onSwipeComplete(SuggestionsTouchListener.SWIPE_STATE.LEFT_TO_RIGHT);
		} else if (v == cancelContactBtn) {
			onSwipeComplete(SuggestionsTouchListener.SWIPE_STATE.RIGHT_TO_LEFT);
		} else if (v == ignoreContactBtn) {
			onSwipeComplete(SuggestionsTouchListener.SWIPE_STATE.TOP_TO_BOTTOM);
		} else if (v == skipTV) {
            switch (mode) {
                case SYNC_CONTACTS:
                    // Skipping the sync prompt is recorded; when more than one suggestion remains
                    // after the index the deck returns with that count. Example: 5 suggestions,
                    // index 2 reports 3 and redraws; otherwise setMode moves on to
                    // OUT_OF_SUGGESTIONS.
                    UserPrefs.getInstance().setDidSkipSyncContacts();
                    if (suggestions.size() > 0 && currentSuggestionIndex < suggestions.size() - 1) {
                        listener.onLoadedSuggestions(suggestions, suggestions.size() - currentSuggestionIndex);
                        mode = Mode.DEFAULT;
                        setImage();
                        break;
                    } else {

                        setMode();
                        break;
                    }
                default:
                    break;
            }
        } else if (v == promptActionBtn) {
            switch (mode) {
                case SYNC_CONTACTS:
                    // When contacts may be read, the device contacts are collected off the main
                    // thread and synced; otherwise the prompt turns into the out-of-suggestions
                    // panel.
                    if (UserPrefs.getInstance().canSyncDeviceContacts()) {
                        progressDialog.show();
                        new GetContacts().execute();
                    } else {
                        mode = Mode.OUT_OF_SUGGESTIONS;
                        setPromptContainer();
                    }
                    break;
				case OUT_OF_SUGGESTIONS:
					// In the out-of-suggestions panel the button hands control to the host's
					// invite flow.
					listener.doClickInviteFriendsToJottButton();
					break;
				default:
					break;
            }

		}
	}

	/**
	 * Interface for listening to contacts processed from this.
	 *
	 */
	public void setListener(Listener listener) {
		// Replaces the listener assigned in onAttach.
		this.listener = listener;
	}

	/**
	 * SYNC_CONTACTS reads and syncs device contacts; DEFAULT uses local data when the device time
	 * is positive and not older than the server time, and otherwise fetches from the server.
	 * OUT_OF_SUGGESTIONS does nothing.
	 */
	private void getSuggestions() {
		switch (mode) {
		    case SYNC_CONTACTS:
                progressDialog.show();
                new GetContacts().execute();
			    break;
            case DEFAULT:
                long deviceTime = TimeUtil.getLongTime(UserPrefs.getInstance().getDeviceLastSuggestTime());
                long serverTime = TimeUtil.getLongTime(UserPrefs.getInstance().getLastSuggestTime());
                if (deviceTime > 0 && serverTime <= deviceTime) {
                    // When invite suggestions may be refreshed only invites are fetched, keeping
                    // the user suggestions already in memory; otherwise both lists come from the
                    // local stores with no request.
                    if (UserPrefs.getInstance().canUpdateDeviceSuggestions()) {
                        getInviteSuggestions(false);
                    } else {
                        suggestions = UserManager.getInstance().getSuggestions();
                        inviteSuggestions = contactManager.getInviteSuggestions();
                        if (inviteSuggestions.size() > 0) {
                            // Starting the counter at 0 restarts the modulo-5 interleaving of
                            // invites.
                            suggestionCounter = 0;
                        }
                        consolidateSuggestion(suggestions, inviteSuggestions);
                        didGetSuggestions(false);
                    }
                } else {
                    getDefaultSuggestions();
                }
                break;
			default:
				break;
        }
	}


    /**
     * Filled only by consolidateSuggestion with a mix of Suggestion and SingleDeviceContact
     * objects.
     */
    private ArrayList<Object> allSuggestions = new ArrayList<>();
    /**
     * Walks the user suggestions and, at each position divisible by 5 while invites remain, puts
     * the next invite in place of that suggestion, so the result has as many entries as
     * _suggestions. Example: 6 suggestions and 2 invites give invite0, s1, s2, s3, s4, invite1.
     */
    private void consolidateSuggestion(ArrayList<Suggestion> _suggestions, ArrayList<SingleDeviceContact> _inviteSuggestions) {
        allSuggestions.clear();
        int inviteIndex = 0;
        for (int i = 0; i < _suggestions.size(); i++) {
            if (i%5 == 0 && inviteIndex < _inviteSuggestions.size()) {
                allSuggestions.add(_inviteSuggestions.get(inviteIndex));
                inviteIndex++;
            } else {
                allSuggestions.add(_suggestions.get(i));
            }
        }
    }


	private void getDefaultSuggestions() {
		Log.d("GetContacts", "getDefaultSuggestions");
		Log.d("onSwipeComplete", "getDefaultSuggestions");
		// The progress dialog is shown only while the fragment is visible, but the request is sent
		// either way.
		if (isVisible()) {
			progressDialog.show();
		}
		ManagerFactory.getSharedContext().getNetworkCallManager()
				.getDefaultSuggestions(new JLResponseManagerListener<SuggestionsResponse>() {
					@Override
					public void onResponse(SuggestionsResponse success) {
						// Success clears stored suggestions, saves the server's suggest time and
						// replaces the in-memory list; both outcomes continue with the invite
						// fetch, passing true so didGetSuggestions stores the new users.
						Log.d("GetContacts", "getDefaultSuggestions:" + success);
						userManager.clearSuggestions();
						UserPrefs.getInstance().saveLastSuggestTime(success.lastSuggestTime);
						suggestions = success.suggestions;
						for(Suggestion sug : success.suggestions) {
						Log.d("onSwipeComplete", "loop:" +sug.userId);
						}
						getInviteSuggestions(true);
					}

					@Override
					public void onErrorResponse(VolleyError error) {
                        getInviteSuggestions(true);
					}

					@Override
					public SuggestionsResponse parseResponse(String responseString) {
						return JottContextWrapper.readValue(responseString, SuggestionsResponse.class);
					}
				});
	}

    /**
     * Without a completed contact sync there are no invite suggestions to fetch, so loading
     * finishes at once with the lists as they are.
     */
    private void getInviteSuggestions(final boolean afterLoadingRegularSuggestions) {
	Log.d("GetContacts", "getDeviceContactSuggestions");
        Log.d("onSwipeComplete", "getDeviceContactSuggestions");
        if (!UserPrefs.getInstance().getDidSyncContacts()) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            didGetSuggestions(afterLoadingRegularSuggestions);
        } else {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            // The progress dialog is handed to the network manager with the request; both outcomes
            // end in didGetSuggestions, and an error keeps the previous invite list.
            ManagerFactory.getSharedContext().getNetworkCallManager().getInviteSuggestions(progressDialog, new JLResponseManagerListener<InviteSuggestionsResponse>() {
                @Override
                public void onResponse(InviteSuggestionsResponse success) {
                    Log.d("GetContacts", "getDeviceContactSuggestions:" + success);
                    // Invites are saved to DeviceContactManager and read back from it, so the deck
                    // uses the stored form.
                    contactManager.setInviteSuggestions(success.suggestions);
                    inviteSuggestions = contactManager.getInviteSuggestions();
                    UserPrefs.getInstance().setLastSyncDeviceContactsTime();
                    consolidateSuggestion(suggestions, inviteSuggestions);
                    didGetSuggestions(afterLoadingRegularSuggestions);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    didGetSuggestions(afterLoadingRegularSuggestions);
                }

                @Override
                public InviteSuggestionsResponse parseResponse(String responseString) {
                    return JottContextWrapper.readValue(responseString, InviteSuggestionsResponse.class);
                }
            });
        }
    }

	/**
	 * Resets the index, then either shows the prompt when both lists are empty or draws the deck.
	 * fromEndpoint marks a fresh server list, whose entries are stored as users first. The host is
	 * told the full user suggestion count in both cases.
	 */
	private void didGetSuggestions(boolean fromEndpoint) {
	Log.d("GetContacts", "didGetSuggestions");
		currentSuggestionIndex = 0;
	    if(suggestions.size() <= 0 && inviteSuggestions.size() <= 0) {
			// A user who already synced or skipped syncing gets the out-of-suggestions prompt;
			// anyone else is asked to sync.
			if(UserPrefs.getInstance().getDidSyncContacts() || UserPrefs.getInstance().getDidSkipSyncContacts()) {
				mode = Mode.OUT_OF_SUGGESTIONS;
			} else {
	            mode = Mode.SYNC_CONTACTS;
			}
	        setPromptContainer();
		} else {
			if(fromEndpoint) {
		        // Insert Suggestions
		        ArrayList<User> users = new ArrayList<>();
		        for(Suggestion suggestion : suggestions) {
		            users.add(new User(suggestion));
		        }
		        userManager.insertOrUpdate(users);
			}
			// Users who became contacts are dropped before drawing so they are not offered again.
			removeContactsFromSuggestions();
        	setImage();
		}
		listener.onLoadedSuggestions(suggestions, suggestions.size());
	}

	private void removeContactsFromSuggestions() {
		// Removal goes through the ListIterator, so the list can shrink while it is traversed.
		for (ListIterator<Suggestion> iterator = this.suggestions.listIterator(); iterator.hasNext();) {
	        Suggestion suggestion = iterator.next();
	        if (userManager.isUserAContact(suggestion.userId)) {
	            iterator.remove();
	        }
		}
	}

	/**
	 * Only acts while attached, because it loads string resources; in DEFAULT the texts are left
	 * as they are but the prompt still replaces the cards.
	 */
	private void setPromptContainer() {
		if ( isAdded() ) {
            switch (mode) {
                case SYNC_CONTACTS:
                    promptMsgTV.setText(MiscUtil.loadString(R.string.contact_suggestions_prompt_msg));
                    promptIconTV.setText("t");
                    promptActionBtn.setText(MiscUtil.loadString(R.string.sync_contacts));
                    skipTV.setVisibility(View.VISIBLE);
                    break;
	            case OUT_OF_SUGGESTIONS:
	                promptMsgTV.setText(MiscUtil.loadString(R.string.out_of_suggestions_msg));
	                promptIconTV.setText("q");
	                promptActionBtn.setText(MiscUtil.loadString(R.string.invite_friends_to_jott));
	                skipTV.setVisibility(View.INVISIBLE);
	                break;
	            default:
	                break;
            }
			ViewUtil.setGone(true, content);
			ViewUtil.setGone(false, promptContainer);
		}
	}

    /**
     * DEFAULT moves to SYNC_CONTACTS, or straight to OUT_OF_SUGGESTIONS when the user already
     * synced or skipped; SYNC_CONTACTS moves to OUT_OF_SUGGESTIONS. Example: DEFAULT with a
     * completed sync goes directly to the out-of-suggestions prompt.
     */
    private void setMode() {
        if (mode == Mode.DEFAULT) {
            mode = Mode.SYNC_CONTACTS;
            if (UserPrefs.getInstance().getDidSyncContacts() || UserPrefs.getInstance().getDidSkipSyncContacts()) {
				mode = Mode.OUT_OF_SUGGESTIONS;
            }
        } else if (mode == Mode.SYNC_CONTACTS) {
		    mode = Mode.OUT_OF_SUGGESTIONS;
        }
        setPromptContainer();
    }

	/**
	 * doInBackground reads device contacts on a worker thread; onPostExecute runs on the main
	 * thread and starts the server sync with the result.
	 */
	public class GetContacts extends AsyncTask<Void, Void, Void> {

		private ArrayList<DeviceContact> contacts;
		private ContactsResult result;

		@Override
		protected Void doInBackground(Void... voids) {
			result = ContactsUtil.getContacts(getActivity(), false);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			syncContacts(result);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int eid = event.getAction();
		switch (eid) {
			case MotionEvent.ACTION_DOWN:
				if (v == addContactBtn) {

				} else if (v == ignoreContactBtn) {

				}
				break;
			case MotionEvent.ACTION_UP:
				if (v == addContactBtn) {

				} else if (v == ignoreContactBtn) {

				}
				break;
		}

		return false;
	}

	/**
	 * Callbacks for the host of this fragment.
	 *
	 */
	public interface Listener {
		void addedSuggestedContact(String userId);
        void doClickInviteFriendsToJottButton();
		void onDoneClicked();
        /**
         * cursor is the number of suggestions the caller counts as remaining: the full size after
         * a load, size minus the index after a sync or skip, and 0 when the deck is cut short or
         * cleared.
         */
        void onLoadedSuggestions(List<Suggestion> suggestions, int cursor);
        void onError(APIError error);
        void onSuggestionProcessed();
	}

    /**
     * Uploads the collected device contacts with returnSuggestions set to 1; the suggestions in
     * the response are inserted at the current index, so they are shown next.
     */
    private void syncContacts(final ContactsResult result) {
        SyncContactsRequest syncContactsRequest = new SyncContactsRequest();
        syncContactsRequest.returnSuggestions = 1;
        syncContactsRequest.deviceContacts = result.contacts;

		Log.d("GetContacts", "Sync to Server");

        ManagerFactory.getSharedContext().getNetworkCallManager().addDeviceContacts(progressDialog, syncContactsRequest,
                new JLResponseManagerListener<SuggestionsResponse>() {
                    @Override
                    public void onResponse(final SuggestionsResponse success) {
			Log.d("newNetworkCall", "addDeviceContacts Response:"+success.toString());
						Log.d("GetContacts", "Sync to Server back");
                        // Success records that contacts were synced, stamps the sync time and
                        // turns contact syncing on in the default preferences.
                        UserPrefs.getInstance().setDidSyncContacts();
                        UserPrefs.getInstance().setLastSyncDeviceContactsTime();
                        DefaultPrefs.getInstance().setSyncContactsEnabled(true);

		                // Set the Suggestions
		                suggestions.addAll(currentSuggestionIndex, success.suggestions);
		                if (success.suggestions.size() > 0 ) {
		                    // Insert Suggestions
		                    final ArrayList<User> users = new ArrayList<>();
		                    for(Suggestion suggestion : success.suggestions) {
		                        users.add(new User(suggestion));
		                    }
		                    // The new users are written on a worker thread, and contact filtering
		                    // is posted back to the main looper because the list is also read by
		                    // the drawing code there.
		                    new Thread(new Runnable() {
		                        @Override
		                        public void run() {
		                            userManager.insertOrUpdate(users);
		                            new Handler(Looper.getMainLooper()).post(new Runnable() {
		                                @Override
		                                public void run() {
		                                    removeContactsFromSuggestions();
		                                }
		                            });
		                        }
		                    }).start();
		                }

						// With suggestions to show the deck is redrawn; otherwise the
						// out-of-suggestions prompt takes its place.
						if (suggestions.size() > 0 ) {
	                        setImage();
						} else {
                        mode = Mode.OUT_OF_SUGGESTIONS;
                        setPromptContainer();
						}

                        listener.onLoadedSuggestions(suggestions, suggestions.size() - currentSuggestionIndex);

                        // The synced contacts are stored on a separate worker thread so the main
                        // thread is not held by the write.
                        new Thread(new Runnable() {
							@Override
							public void run() {
								UserManager.getInstance().insertOrUpdateSyncedContacts(success.suggestions);
							}
						}).start();
                        // SyncContacsEvent is posted with the device contacts on the EventBus
                        // unless the result was marked as produced in the background.
                        if (!result.runningBackground) {
                            EventBus.getDefault().post(new SyncContacsEvent(result.deviceContacts));
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the host gets onError with a null error, the prompt switches
                        // to out-of-suggestions and getSuggestions runs with that mode.
                        listener.onError(null);
                        mode = Mode.OUT_OF_SUGGESTIONS;
                        setPromptContainer();
                        getSuggestions();
                    }

                    @Override
                    public SuggestionsResponse parseResponse(String responseString) {
                        return JottContextWrapper.readValue(responseString, SuggestionsResponse.class);
                    }
                });
    }

	/**
	 * Both outcomes complete the action; a failed request is queued in PendingMessageManager for a
	 * later attempt.
	 */
	private void ignoreSuggestion(final String userId) {
		ManagerFactory.getSharedContext().getNetworkCallManager()
				.ignoreSuggestion(userId, new JLResponseManagerListener<SimpleStatusResponse>() {
					@Override
					public void onResponse(SimpleStatusResponse data) {
						onActionComplete();
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						PendingMessageManager.getInstance().ignoreSuggestion(userId);
						onActionComplete();
					}

					@Override
					public SimpleStatusResponse parseResponse(String responseString) {
						return JottContextWrapper.readValue(responseString, SimpleStatusResponse.class);
					}
				});
	}

	/**
	 * Adds the suggestion at the current index so it becomes the next card shown, or as the only
	 * entry with the index reset to 0, then rebuilds the merged list and redraws.
	 */
	public void addSuggestion(Suggestion suggestion) {
		if (suggestions == null) {
			suggestions = new ArrayList<Suggestion>();
		}
		if (suggestions.size() == 0) {
			suggestions.add(suggestion);
			currentSuggestionIndex = 0;
		} else {
			suggestions.add(currentSuggestionIndex, suggestion);
		}
        consolidateSuggestion(suggestions, inviteSuggestions);
		setImage();
	}

	/**
	 * Inserts the synced suggestions at the current index while it is inside the list; otherwise
	 * they are placed at the front and the index reset. Example: 4 suggestions at index 4 puts
	 * them at position 0 with index 0. Invites are then refreshed with false, so these suggestions
	 * are not stored as users.
	 */
	public void didGetSyncContacts(ArrayList<Suggestion> syncContactsSuggestions) {
        if (suggestions == null) {
            suggestions = new ArrayList<Suggestion>();
            currentSuggestionIndex = 0;
        }
		if(currentSuggestionIndex < suggestions.size()) {
			suggestions.addAll(currentSuggestionIndex, syncContactsSuggestions);
		} else {
			suggestions.addAll(0, syncContactsSuggestions);
			currentSuggestionIndex = 0;
		}

        getInviteSuggestions(false);
	}

	public void didChangeSchool(School school) {
		// Clears stored and in-memory suggestions and tells the host none are left before
		// rebuilding the prompt.
		userManager.clearSuggestions();
		suggestions.clear();
		listener.onLoadedSuggestions(suggestions, 0);
		// Chooses the same prompt texts setPromptContainer uses for OUT_OF_SUGGESTIONS or
		// SYNC_CONTACTS, depending on whether the user synced or skipped syncing.
		if(UserPrefs.getInstance().getDidSyncContacts() || UserPrefs.getInstance().getDidSkipSyncContacts()) {
			promptMsgTV.setText(MiscUtil.loadString(R.string.out_of_suggestions_msg));
			promptIconTV.setText("q");
			promptActionBtn.setText(MiscUtil.loadString(R.string.invite_friends_to_jott));
			skipTV.setVisibility(View.INVISIBLE);
		} else {
			promptMsgTV.setText(MiscUtil.loadString(R.string.contact_suggestions_prompt_msg));
			promptIconTV.setText("t");
			promptActionBtn.setText(MiscUtil.loadString(R.string.sync_contacts));
			skipTV.setVisibility(View.VISIBLE);
		}
		content.setVisibility(View.GONE);
		promptContainer.setVisibility(View.VISIBLE);
		// Mode returns to DEFAULT so the delayed getSuggestions call takes its DEFAULT branch.
		mode = Mode.DEFAULT;
		// The reload is posted on the main looper to run 10000 ms (10 seconds) later.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				getSuggestions();
			}
		}, 10000);
	}
}
