/*
 * Collects a school suggestion (name, city, type, optional comments), sends it as a feedback
 * request, and tells the host activity once the user confirms the success message. newInstance
 * packs country, state, search string and an optional contact value into arguments, and onCreate
 * unpacks them. onAttach stores the activity as Listener. Tapping the type field opens a list
 * backed by SelectSchoolTypeAdapter, whose pick writes the schoolType index that validate,
 * sendSchoolSuggestion and Icepick state saving all read. Done runs validate, then
 * sendSchoolSuggestion, and a server response leads to the confirmation dialog.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.base.SelectableListAdapter;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.model.request.FeedbackRequest;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import icepick.Icepick;
import icepick.Icicle;

import java.util.ArrayList;

public class SuggestSchoolFragment extends JLFragment implements View.OnClickListener {

  private static final String ARG_DATA = "argData";
  private static final String ARG_COUNTRY = "argCountry";
  private static final String ARG_STATE = "argState";
  private static final String ARG_SEARCH_STRING = "argSearchString";
  private static final String ARG_PHONE_INPUT = "argPhoneInput";
  /**
   * An index into this array is the schoolType value. List rows, fillSchoolType and the request's
   * schoolType all use the same positions, so reordering it changes what a saved index means and
   * what is sent.
   */
  private static final String[] schoolTypes = {"Elementary", "Middle", "JR High", "High", "College", "Vocational", "Other"};

  private EditText editSchoolNameText;
  private EditText editSchoolCityText;
  private EditText editCommentsText;
  private TextView editSchoolTypeText;
  private ListView schoolTypeList;
  private View divider;
  private Button doneButton;

  private String country;
  private String state;
  private String data;
  private String searchString;
  private boolean isPhoneInput;

  private Listener listener;

  /**
   * Position picked in the type list, or -1 for none yet; restored by Icepick so a pick survives
   * recreation.
   */
  @Icicle
  private int schoolType = -1;

  private SelectSchoolTypeAdapter adapter;
  private Dialog progressDialog;

  /**
   * Shared by the three text fields: touching any of them passes true to ViewUtil.setGone for the
   * divider and type list, the same call a type pick makes.
   */
  private View.OnTouchListener onTouchEditTextListener = new View.OnTouchListener() {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      ViewUtil.setGone(true, divider, schoolTypeList);
      // Returning false leaves the touch unconsumed, so the EditText still takes focus as usual.
      return false;
    }
  };

  /**
   * Use this factory method to create a new instance of
   * this fragment using the provided parameters.
   *
   * @return A new instance of fragment SuggestSchoolFragment.
   */
  public static SuggestSchoolFragment newInstance(String country, String state, String searchString, String data) {

    SuggestSchoolFragment fragment = new SuggestSchoolFragment();
    Bundle args = new Bundle();
    if (data != null) {
      args.putString(ARG_DATA, data);
      args.putBoolean(ARG_PHONE_INPUT, !data.contains("@"));
    }
    args.putString(ARG_COUNTRY, country);
    args.putString(ARG_STATE, state);
    args.putString(ARG_SEARCH_STRING, searchString);
    fragment.setArguments(args);
    return fragment;
  }

  public SuggestSchoolFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      country = getArguments().getString(ARG_COUNTRY);
      state = getArguments().getString(ARG_STATE);
      searchString = getArguments().getString(ARG_SEARCH_STRING);
      data = getArguments().getString(ARG_DATA, null);
      isPhoneInput = getArguments().getBoolean(ARG_PHONE_INPUT, false);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_suggest_school, container, false);
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host activity must implement Listener. Otherwise the cast failure is rethrown naming
    // that activity, so attaching fails at once rather than when the suggestion is confirmed.
    try {
      listener = (Listener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
          + " must implement SuggestSchoolFragment.Listener");
    }
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    editSchoolNameText = (EditText) getView().findViewById(R.id.edit_school_name);
    editSchoolCityText = (EditText) getView().findViewById(R.id.edit_school_city);
    editCommentsText = (EditText) getView().findViewById(R.id.edit_comments);
    editSchoolTypeText = (TextView) getView().findViewById(R.id.school_type);
    schoolTypeList = (ListView) getView().findViewById(R.id.list_school_type);
    divider = getView().findViewById(R.id.view_divider);
    doneButton = (Button) getView().findViewById(R.id.btn_done);

    adapter = new SelectSchoolTypeAdapter();

    progressDialog = DialogUtil.getProgressDialog(getActivity());

    // Must run before the schoolType check below, or a recreated fragment would show the hint even
    // after a type was picked.
    Icepick.restoreInstanceState(this, savedInstanceState);

    // -1 shows the hint in light gray; a restored index shows its label in the darker color, the
    // same styling onSelected applies.
    if (schoolType == -1) {
      editSchoolTypeText.setText(getString(R.string.hint_school_type));
      editSchoolTypeText.setTextColor(getResources().getColor(R.color.text_light_gray));
    } else {
      fillSchoolType(schoolType, editSchoolTypeText);
      editSchoolTypeText.setTextColor(getResources().getColor(R.color.text_gray));
    }
    schoolTypeList.setAdapter(adapter);
    doneButton.setOnClickListener(this);
    editSchoolNameText.setOnTouchListener(onTouchEditTextListener);
    editSchoolCityText.setOnTouchListener(onTouchEditTextListener);
    editCommentsText.setOnTouchListener(onTouchEditTextListener);
    editSchoolTypeText.setOnClickListener(this);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    Icepick.saveInstanceState(this, outState);

    super.onSaveInstanceState(outState);
  }

  @Override
  public void onResume() {
    super.onResume();
    editSchoolNameText.requestFocus();

    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        ViewUtil.showKeyboard(editSchoolNameText);
      }
    }, 300);
  }

  @Override
  public void onClick(View v) {
    if (v == doneButton) {
      if (validate()) {
        sendSchoolSuggestion();
      }
    } else if (v == editSchoolTypeText) {
      // This is the opposite setGone call to the touch listener and onSelected. Clearing focus
      // from the three text fields leaves none of them editing while a type is chosen.
      ViewUtil.setGone(false, schoolTypeList, divider);
      editSchoolNameText.clearFocus();
      editSchoolCityText.clearFocus();
      editCommentsText.clearFocus();
    }
  }

  /**
   * Name and city are both checked every time, so each empty one gets the failure icon at once.
   * The type is checked only if those passed: an empty name with no type marks just the name. A
   * filled name and city with no type sets an error on the type field and opens its list via
   * onClick.
   */
  private boolean validate() {
    boolean isValid = true;
    if (editSchoolNameText.getText().toString().trim().length() == 0) {
      editSchoolNameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_failure, 0);
      isValid = false;
    } else {
      editSchoolNameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }
    if (editSchoolCityText.getText().toString().trim().length() == 0) {
      editSchoolCityText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_failure, 0);
      isValid = false;
    } else {
      editSchoolCityText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }
    if (schoolType < 0) {
      if (isValid) {
        editSchoolTypeText.setError(getString(R.string.hint_school_type));
        isValid = false;
        onClick(editSchoolTypeText);
      }
    }

    return isValid;
  }

  private void sendSchoolSuggestion() {
    FeedbackRequest feedbackRequest = new FeedbackRequest(getActivity(),
        editSchoolNameText.getText().toString(), editSchoolCityText.getText().toString());
    feedbackRequest.country = country;
    feedbackRequest.state = state;
    feedbackRequest.searchString = searchString;
    // Blank comments are sent as the no_comments string instead.
    if (TextUtil.isEmptyOrNull(editCommentsText.getText().toString())) {
      feedbackRequest.text = getString(R.string.no_comments);
    } else {
      feedbackRequest.text = editCommentsText.getText().toString();
    }
    if (data != null) {
      // A phone contact also carries the country code from MiscUtil; an email contact carries only
      // the address.
      if (isPhoneInput) {
        feedbackRequest.phone = data;
        feedbackRequest.countryCode = MiscUtil.getCountryCode();
      } else {
        feedbackRequest.email = data;
      }
    }

    // validate has already rejected -1, so here the raw array value is sent (for example "High"
    // for index 3), not the longer label fillSchoolType shows.
    if (schoolType != -1) {
      feedbackRequest.schoolType = schoolTypes[schoolType];
    }

    progressDialog.show();
    ManagerFactory.getSharedContext().getNetworkCallManager()
        .shareFeedback(progressDialog, feedbackRequest, new JLResponseManagerListener<SimpleStatusResponse>() {

          // Any parsed response opens the confirmation dialog; its status is not examined here.
          @Override public void onResponse(SimpleStatusResponse data) {
            showConfirmationDialog();
          }

          @Override public void onErrorResponse(VolleyError error) {

          }

          @Override public SimpleStatusResponse parseResponse(String responseString) {
            return JottContextWrapper.readValue(responseString, SimpleStatusResponse.class);
          }
        });
  }

  /**
   * The host is notified only when the user confirms this dialog, through the Listener stored in
   * onAttach.
   */
  private void showConfirmationDialog() {

    DialogUtil.showMessageDialog(
        getString(R.string.msg_network_suggestion_received),
        getActivity(),
        new DialogUtil.ConfirmListener() {

          @Override
          public void didConfirm() {
            listener.doneSendingSchoolSuggestion(SuggestSchoolFragment.this);
          }

          @Override
          public void didCancel() {

          }
        });
  }

  /**
   * Lists the schoolTypes values in array order, so a row position equals the index stored in
   * schoolType.
   */
  private class SelectSchoolTypeAdapter extends SelectableListAdapter<String> {

    public SelectSchoolTypeAdapter() {

      super(getActivity());

      ArrayList<String> items = new ArrayList<>();
      for (String type : schoolTypes) {
        items.add(type);
      }
      setItems(items);
    }

    @Override
    public void fill(String item, SelectableListAdapter<String>.Tag tag, int position) {

      // Row text is overwritten so the list shows the same labels as the type field; for example,
      // row 2 reads "Junior High".
      super.fill(item, tag, position);
      fillSchoolType(position, tag.name);
    }

    @Override
    public void onSelected(int position) {

      // Stores the pick in the saved field, shows its label in the darker color, and collapses the
      // list with setGone(true).
      super.onSelected(position);
      schoolType = position;

      fillSchoolType(position, editSchoolTypeText);
      editSchoolTypeText.setTextColor(getResources().getColor(R.color.text_gray));
      ViewUtil.setGone(true, schoolTypeList, divider);
    }
  }

  /**
   * Positions 1 to 3 get longer labels (1 gives "Middle School"), and any other position shows the
   * array value. Callers must pass 0 to 6, because -1 or 7 throws ArrayIndexOutOfBoundsException.
   */
  private void fillSchoolType(int position, TextView textView) {
    switch (position) {
      case 1:
        textView.setText("Middle School");
        break;
      case 2:
        textView.setText("Junior High");
        break;
      case 3:
        textView.setText("High School");
        break;
      default:
        textView.setText(schoolTypes[position]);
        break;
    }
  }

  /**
   * The host activity must implement this, as onAttach checks. It is called after the success
   * dialog is confirmed, with this fragment as argument.
   */
  public interface Listener {

    void doneSendingSchoolSuggestion(SuggestSchoolFragment fragment);
  }
}
