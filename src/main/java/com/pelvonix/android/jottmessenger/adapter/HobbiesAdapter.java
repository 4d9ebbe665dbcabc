/*
 * Feeds hobby cards to a RecyclerView, wrapping the caller's hobbies in marker entries. The
 * constructor adds an "add" card, plus a "See All" card when hobbies exist, or blank placeholders
 * when there are none. Binding picks each card's look from its name and url. Entries with an empty
 * url are markers or placeholders drawn from local drawables. Other entries load their image from
 * the url and show a delete button.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.model.Hobby;
import com.pelvonix.android.jottmessenger.util.CameraUtil;
import com.ixsatro.android.commonlibrary.views.JLTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class HobbiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<Hobby> mData;


    /**
     * generateData changes the passed list in place, so the caller's list holds the extra marker
     * entries too.
     */
    public HobbiesAdapter(Context context, List<Hobby> Data) {
        this.mContext = context;
        this.mData = Data;
        generateData(mData);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.view_item_hobbies, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        handleHobbies(((Holder) holder),position);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }


    private void generateData(List<Hobby> Data){
        // With no hobbies the list becomes an add card plus three blank placeholders, four items
        // in all.
        if(Data.size()==0){
            Data.add(new Hobby("add",""));
            Data.add(new Hobby("",""));
            Data.add(new Hobby("",""));
            Data.add(new Hobby("",""));
        }else{
            // Otherwise the add card goes first and See All goes last, so three hobbies give five
            // items.
            Data.add(0,new Hobby("add",""));
            Data.add(Data.size(), new Hobby("See All",""));
        }

    }

    private void handleMargins(Holder holder, int position){
        // Margins are built from a 5dp unit. Top and bottom are 15dp and inner sides 10dp. The
        // outer side of the first and last card is 15dp, the left of position 0 and the right of
        // the last position.
        int mg = CameraUtil.dpToPx(mContext,5);
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) holder.container.getLayoutParams();
        if(position==0){
            param.setMargins(mg*3,mg*3,mg*2,mg*3);
        }else if(position==mData.size()-1){
            param.setMargins(mg*2,mg*3,mg*3,mg*3);
        }else{
            param.setMargins(mg*2,mg*3,mg*2,mg*3);
        }
        // Setting the params back applies the changed margins to the card.
        holder.container.setLayoutParams(param);
    }


    private void handleHobbies(Holder holder,int position){
        handleMargins(holder,position);
        // An empty url marks an entry that is not a real hobby, and its name decides between the
        // add card, the See All card and a blank placeholder.
        if(mData.get(position).url.equals("")){
            if(mData.get(position).name.equals("add")){
                holder.imageView.setImageResource(R.drawable.ic_add_default);
                holder.name.setText(R.string.add);
                holder.name.setTextColor(ContextCompat.getColor(mContext,R.color.text_light_purple));
            }else if(mData.get(position).name.equals("See All")){
                holder.imageView.setImageResource(R.drawable.ic_hobby_end);
                holder.name.setText(R.string.see_all);
                holder.name.setTextColor(ContextCompat.getColor(mContext,R.color.text_light_purple));
            }else {
                // Placeholder entries have an empty name, so they show the default hobby icon with
                // no text.
                holder.imageView.setImageResource(R.drawable.ic_hobby_default);
                holder.name.setText(mData.get(position).name);
            }
            // Only entries with an image url get a delete button, so it is hidden on every marker
            // and placeholder card.
            holder.cancelButton.setVisibility(View.GONE);
        }else {
            // Real hobbies set black text, which replaces the purple a recycled add or See All
            // card may have left.
            holder.name.setTextColor(ContextCompat.getColor(mContext,R.color.black));
            ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mContext,mData.get(position).url,holder.imageView);
            holder.name.setText(mData.get(position).name);
            holder.cancelButton.setVisibility(View.VISIBLE);
        }
    }

    public class Holder extends RecyclerView.ViewHolder {

        protected CircleImageView imageView;
        protected JLTextView name;
        protected LinearLayout container;
        protected Button cancelButton;

        public Holder(View itemView) {
            super(itemView);
            imageView = (CircleImageView) itemView.findViewById(R.id.hobbies_item_imageView);
            name = (JLTextView) itemView.findViewById(R.id.hobbies_item_textView);
            container = (LinearLayout) itemView.findViewById(R.id.hobbies_container);
            cancelButton = (Button) itemView.findViewById(R.id.hobbies_delete_button);
        }

    }

}
