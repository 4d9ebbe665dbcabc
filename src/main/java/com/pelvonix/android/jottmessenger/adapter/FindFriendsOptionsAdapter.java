/*
 * Builds the find-friends list from FindFriendsOptionsData rows. Each row is drawn as a tappable
 * option, a title, or a strip of up to four friend suggestions. getItemViewType maps the row's
 * DataViewType to 0, 1 or 2, and onCreateViewHolder inflates the matching layout. Every row uses
 * OptionHolder, whose view fields stay null where the inflated layout lacks them. Taps are not
 * acted on here but are reported to the AdapterInteractionListener as a Bundle carrying an
 * action_code. The suggestion strip keeps adapter-wide state in mCurrentSuggestions (slot to shown
 * suggestion) and mCurrentIndex (last position taken from data.suggestions), so added or dismissed
 * suggestions are replaced from the list in order; once the list runs out, the remaining ones are
 * packed into the first slots, and setData resets both.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.PendingMessageManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.FindFriendsOptionsData;
import com.pelvonix.android.jottmessenger.model.Suggestion;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;
import com.ixsatro.android.commonlibrary.views.JLTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FindFriendsOptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity mContext;
    private LayoutInflater mInflater;
    private AdapterInteractionListener mListener;
    private ArrayList<FindFriendsOptionsData> mData;
    /**
     * Highest position in data.suggestions that has been placed in a slot; a replacement takes the
     * position after it. It starts at 0, which is also the position of the first suggestion.
     */
    private int mCurrentIndex=0;
    /**
     * Maps a slot number (0 to 3) to the suggestion currently shown there. An empty map marks the
     * strip as not yet filled, so the next bind fills it from the start of the list instead of
     * re-rendering these entries.
     */
    private HashMap<Integer,Suggestion> mCurrentSuggestions=new HashMap<Integer, Suggestion>();
    public FindFriendsOptionsAdapter(Activity context, ArrayList<FindFriendsOptionsData> data,AdapterInteractionListener listener){
        mContext=context;
        mInflater = LayoutInflater.from(context);
        mListener=listener;
        mData=data;
    }

    /**
     * Clearing the suggestion state makes the next bind of a suggestion row start again from
     * suggestion 0, rather than reuse slots filled from the old data.
     */
    public void setData(ArrayList<FindFriendsOptionsData> data){
        mData=data;
        mCurrentIndex=0;
        mCurrentSuggestions.clear();
        notifyDataSetChanged();
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // The type numbers come from getItemViewType; an unknown type falls back to the single
        // option layout.
        switch (viewType){
            case 0:
                view=mInflater.inflate(R.layout.find_friends_single_option_view, parent, false);
                break;
            case 1:
                view= mInflater.inflate(R.layout.find_friends_title_view, parent,false);
                break;
            case 2:
                view=mInflater.inflate(R.layout.find_friends_suggestions_layout, parent, false);
                break;
            default:
                view=mInflater.inflate(R.layout.find_friends_single_option_view, parent, false);
                break;
        }
        OptionHolder holder = new OptionHolder(view);
        return holder;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        setUpholder((OptionHolder)holder,position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
    }

    @Override
    public int getItemViewType(int position) {
        // A null row, or a position past the end of mData, is treated as an option row (type 0).
        if(position<mData.size()&&mData.get(position)!=null){
            switch (mData.get(position).viewType){
                case OPTION:
                    return 0;

                case TITLE:
                    return 1;
                case SUGGESTION:
                    return 2;
            }
        }
        return 0;
    }

    /**
     * Binds one row according to its viewType. TITLE rows are left as inflated, and nothing is
     * bound for a position past the end of mData.
     */
    private void setUpholder(final OptionHolder holder,int position){
       if(position<mData.size()){
           final FindFriendsOptionsData data=mData.get(position);
            switch (data.viewType){
                case OPTION:
                    if(holder.Title!=null){
                        holder.Title.setText(data.title);
                    }
                    // The count is shown in parentheses only when it is positive, so 3 becomes
                    // "(3)". Zero or a negative count hides the view but keeps its space, since
                    // INVISIBLE is used rather than GONE.
                    if(holder.Counts!=null&&data.counts>0){
                        holder.Counts.setVisibility(View.VISIBLE);
                        holder.Counts.setText("("+Integer.toString(data.counts)+")");
                    }else {
                        holder.Counts.setVisibility(View.INVISIBLE);
                    }

                    if(holder.Icon!=null){
                        ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mContext,data.drawableId,holder.Icon);
                    }
                    // The tap reports action_code 197 with the row's type. data is captured at
                    // bind time, so a recycled holder reports the row it was last bound to.
                    if(mListener!=null){
                        holder.Container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bundle bundle=new Bundle();
                                bundle.putInt("action_code", 197);
                                bundle.putSerializable("find_friends_option",data.type);
                                mListener.onAdaptertInteraction(bundle);
                            }
                        });
                    }
                break;
                case SUGGESTION:
                    // A suggestion row with a null list leaves its four slots as they were last
                    // bound.
                    if(data.suggestions!=null){
                    initSuggestionView(data,holder);
                    }
                break;
            }
        }
    }
    /**
     * Chooses between two paths. When slots are already tracked in mCurrentSuggestions, the strip
     * is re-rendered from them; otherwise slots 0 to 3 take suggestions 0 to 3 directly. For
     * example, two suggestions on first bind fill and show slots 0 and 1, and make slots 2 and 3
     * invisible. An empty list binds nothing.
     */
    private void initSuggestionView(FindFriendsOptionsData data,OptionHolder holder){
        if (data.suggestions.size() > 0 && !mCurrentSuggestions.isEmpty()) {
            shuffleSuggestions(holder, data);
        } else if (data.suggestions.size() > 0) {
            for (int i = 0; i < holder.NO_SUGGESTIONS; i++) {
                if (i < data.suggestions.size()) {
                    holder.SuggestionViews[i].setVisibility(View.VISIBLE);
                    generateSuggestion(holder, data, i);
                } else {
                    holder.SuggestionViews[i].setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Re-renders the tracked suggestions packed into the lowest slots. Their values are collected
     * in the map's iteration order, written to slots 0, 1, … and re-keyed by slot. Slots past the
     * number of tracked suggestions are hidden and dropped from the map. For example, if slots 1,
     * 2 and 3 are tracked, their three suggestions go to slots 0 to 2 and slot 3 is hidden.
     */
    private void shuffleSuggestions(OptionHolder holder,FindFriendsOptionsData data){
        Iterator it=mCurrentSuggestions.entrySet().iterator();
        ArrayList<Suggestion> activeSuggestions=new ArrayList<Suggestion>();
        while(it.hasNext()){
            Map.Entry<Integer,Suggestion> pair = (Map.Entry<Integer,Suggestion>)it.next();
            activeSuggestions.add(pair.getValue());
        }
        for(int index=0;index<holder.NO_SUGGESTIONS;index++){
            if(index<activeSuggestions.size()){
                holder.SuggestionViews[index].setVisibility(View.VISIBLE);
                updateShuffleSuggestion(holder, data, activeSuggestions.get(index), index);
            }else{
                // Dropping this key keeps the map matching what is visible, since the slot's old
                // value has already been copied to a lower slot.
                mCurrentSuggestions.remove(index);
                holder.SuggestionViews[index].setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Binds an already-taken suggestion into a slot and resets its action to the add label.
     * mCurrentIndex is left unchanged because this suggestion did not come fresh from the list.
     */
    private void updateShuffleSuggestion(final OptionHolder holder, final FindFriendsOptionsData data, final Suggestion suggestion, final int index){

        mCurrentSuggestions.put(index,suggestion);
        updateSuggestionHolderView(holder, data, suggestion, index);
        if(holder.SuggestionUserAction[index]!=null){
            holder.SuggestionUserAction[index].setText(mContext.getString(R.string.add));
            // Clears any check-mark background that an earlier add left on this recycled view.
            holder.SuggestionUserAction[index].setBackgroundResource(0);
            holder.SuggestionUserAction[index].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tap swaps the add label for a gray check mark and reports action_code
                    // 161 with the user id. One second later, updateNewSuggestions replaces the
                    // slot.
                    holder.SuggestionUserAction[index].setText("");
                    holder.SuggestionUserAction[index].setBackgroundResource(R.drawable.ic_check_mark_gray);
                    Bundle bundle=new Bundle();
                    bundle.putInt("action_code", 161);
                    bundle.putString("user_id",suggestion.userId);
                    mListener.onAdaptertInteraction(bundle);
                    // The Handler is created inside a click callback, so it is bound to the main
                    // thread's looper and the delayed replacement can update views.
                    Handler mHandler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            updateNewSuggestions(holder, data, index);
                        }
                    };
                    mHandler.postDelayed(runnable,1000);
                }
            });
        }
    }
    /**
     * First-fill path: shows data.suggestions[index] in slot index, records it in
     * mCurrentSuggestions and raises mCurrentIndex to index. After four slots are filled from a
     * list of six, mCurrentIndex is 3, so the next replacement uses suggestion 4. The add tap
     * behaves as in updateShuffleSuggestion.
     */
    private void generateSuggestion(final OptionHolder holder, final FindFriendsOptionsData data, final int index ){
        final Suggestion suggestion=data.suggestions.get(index);
        mCurrentSuggestions.put(index,suggestion);
        if(index<holder.SuggestionViews.length){
            if(index>mCurrentIndex){
                mCurrentIndex=index;
            }
            updateSuggestionHolderView(holder, data, suggestion,index);
            if(holder.SuggestionUserAction[index]!=null){
                holder.SuggestionUserAction[index].setText(mContext.getString(R.string.add));
                holder.SuggestionUserAction[index].setBackgroundResource(0);
                holder.SuggestionUserAction[index].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        holder.SuggestionUserAction[index].setText("");
                        holder.SuggestionUserAction[index].setBackgroundResource(R.drawable.ic_check_mark_gray);
                        Bundle bundle=new Bundle();
                        bundle.putInt("action_code", 161);
                        bundle.putString("user_id",suggestion.userId);
                        mListener.onAdaptertInteraction(bundle);
                        Handler mHandler = new Handler();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                updateNewSuggestions(holder, data, index);
                            }
                        };
                        mHandler.postDelayed(runnable,1000);
                    }
                });
            }

        }
    }
    /**
     * Frees a slot and fills it with the next unused suggestion. The slot's key is removed and
     * mCurrentIndex advances. If a suggestion exists at that position, it is shown in the slot
     * with fresh cancel and add listeners; otherwise the strip is repacked. Example with five
     * suggestions and slots holding 0 to 3: freeing slot 1 makes mCurrentIndex 4, so slot 1 shows
     * suggestion 4. Freeing another slot then makes it 5, which is past the end, so the three
     * remaining suggestions move to slots 0 to 2.
     */
    private void updateNewSuggestions(final OptionHolder holder,final FindFriendsOptionsData data,final int index){
        mCurrentSuggestions.remove(index);
        mCurrentIndex++;
        if(mCurrentIndex<data.suggestions.size()) {
            final Suggestion suggestion = data.suggestions.get(mCurrentIndex);
            if(index<holder.SuggestionViews.length){
                if (index > mCurrentIndex) {
                    mCurrentIndex = index;
                }
                mCurrentSuggestions.put(index,suggestion);
                updateSuggestionHolderView(holder, data, suggestion,index);
                if (holder.SuggestionUserCancel[index] != null) {
                    holder.SuggestionUserCancel[index].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ignoreSuggestions(suggestion.userId);
                            updateNewSuggestions(holder, data, index);
                        }
                    });
                }
                if(holder.SuggestionUserAction[index]!=null){
                    holder.SuggestionUserAction[index].setBackgroundResource(0);
                    holder.SuggestionUserAction[index].setText(mContext.getString(R.string.add));
                    holder.SuggestionUserAction[index].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            holder.SuggestionUserAction[index].setText("");
                            holder.SuggestionUserAction[index].setBackgroundResource(R.drawable.ic_check_mark_gray);
                            Bundle bundle=new Bundle();
                            bundle.putInt("action_code", 161);
                            bundle.putString("user_id",suggestion.userId);
                            mListener.onAdaptertInteraction(bundle);
                            // Unlike an add from the first fill or a repack, this add refills the
                            // slot at once, without the one-second delay.
                            updateNewSuggestions(holder, data, index);
                        }
                    });
                }
            }
        }else{

            // The list is used up, so whatever is still tracked is repacked into the lowest slots.
            shuffleSuggestions(holder,data);
        }
    }
    /**
     * Shows a suggestion's picture and name in one slot and hides its type label. It also wires
     * the cancel icon to ignore that user and then refill the slot. The null checks cover holders
     * whose layout lacks these views.
     */
    private void updateSuggestionHolderView(final OptionHolder holder,final FindFriendsOptionsData data,final Suggestion suggestion,final int index){
        if (holder.SuggestionUserImage[index] != null) {
            ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mContext, suggestion.profile, holder.SuggestionUserImage[index]);
        }
        if (holder.SuggestionUserName[index] != null) {
            holder.SuggestionUserName[index].setText(suggestion.name);
        }
        if (holder.SuggestionUserType[index] != null) {
            holder.SuggestionUserType[index].setVisibility(View.INVISIBLE);
        }
        if (holder.SuggestionUserCancel[index] != null) {
            holder.SuggestionUserCancel[index].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                 ignoreSuggestions(suggestion.userId);
                 updateNewSuggestions(holder,data,index);
                }
            });
        }
    }
    /**
     * Marks the user as ignored locally first, using the ordinal of User.SuggestionAction.IGNORE,
     * and then tells the server. A failed request hands the user id to PendingMessageManager; a
     * successful response needs no further work.
     */
    private void ignoreSuggestions(final String userId){
        UserManager.getInstance().setSuggestionAction(userId, User.SuggestionAction.IGNORE.ordinal());
        ManagerFactory.getSharedContext().getNetworkCallManager().ignoreSuggestion(userId, new JLResponseManagerListener<SimpleStatusResponse>() {
            @Override
            public void onResponse(SimpleStatusResponse data) {


            }

            @Override
            public void onErrorResponse(VolleyError error) {
                PendingMessageManager.getInstance().ignoreSuggestion(userId);
            }

            @Override
            public SimpleStatusResponse parseResponse(String responseString) {
                return JottContextWrapper.readValue(responseString, SimpleStatusResponse.class);
            }
        });
    }

    /**
     * Row kinds, mapped to view types 0, 1 and 2 in getItemViewType.
     */
    public enum DataViewType{
        OPTION,TITLE,SUGGESTION
    }
    public enum FindFriendsType{
        CONNECT_YOUR_SCHOOL,
        AT_SCHOOL,
        ADD_FROM_CONTACTS,
        SUGGESTION,
        NEARBY_ON_AIRCHAT,
        ADD_BY_USERNAME
    }
    /**
     * Holds every view any of the three row layouts might contain. findViewById returns null for
     * ids missing from the inflated layout, so only the fields for that layout are set and the
     * rest stay null.
     */
    public class OptionHolder extends RecyclerView.ViewHolder {
        /**
         * Number of suggestion slots. Every per-slot array is sized by it, and the constructor
         * looks up exactly four slot views.
         */
        public final int NO_SUGGESTIONS=4;
        public JLTextView Title;
        public JLTextView Counts;
        public ImageView Icon;
        public LinearLayout Container;
        protected View[] SuggestionViews=new View[NO_SUGGESTIONS];
        public CircleImageView[] SuggestionUserImage=new CircleImageView[NO_SUGGESTIONS];
        public JLTextView[] SuggestionUserName=new JLTextView[NO_SUGGESTIONS];
        public JLTextView[] SuggestionUserType=new JLTextView[NO_SUGGESTIONS];
        public JLTextView[] SuggestionUserAction=new JLTextView[NO_SUGGESTIONS];
        public ImageView[] SuggestionUserCancel=new ImageView[NO_SUGGESTIONS];
        public OptionHolder(View itemView) {
            super(itemView);
            Container =(LinearLayout) itemView.findViewById(R.id.find_friends_container);
            Title = (JLTextView) itemView.findViewById(R.id.find_friends_option_text);
            Counts = (JLTextView) itemView.findViewById(R.id.find_friends_option_count);
            Icon = (ImageView) itemView.findViewById(R.id.find_friends_option_icon);
            SuggestionViews[0] =itemView.findViewById(R.id.squadItem1);
            SuggestionViews[1] =itemView.findViewById(R.id.squadItem2);
            SuggestionViews[2] =itemView.findViewById(R.id.squadItem3);
            SuggestionViews[3] =itemView.findViewById(R.id.squadItem4);
            // Slot details are looked up only when the first slot exists, which is how a
            // suggestion layout is recognised.
            if(SuggestionViews[0]!=null){
                extractDetailView();
            }

        }
        /**
         * Looks up the picture, name, type, action and cancel views inside each slot that exists;
         * missing slots keep null entries.
         */
        public void extractDetailView(){
        for(int i=0;i<SuggestionViews.length;i++){
            if(SuggestionViews[i]!=null){
                SuggestionUserImage[i]=(CircleImageView)SuggestionViews[i].findViewById(R.id.find_friends_suggestions_profile);
                SuggestionUserName[i]=(JLTextView)SuggestionViews[i].findViewById(R.id.find_friends_suggestions_name);
                SuggestionUserType[i]=(JLTextView)SuggestionViews[i].findViewById(R.id.find_friends_suggestions_type);
                SuggestionUserAction[i]=(JLTextView)SuggestionViews[i].findViewById(R.id.find_friends_suggestions_action);
                SuggestionUserCancel[i]=(ImageView)SuggestionViews[i].findViewById(R.id.find_friends_suggestions_cancel);
            }
        }
        }
    }
}
