/*
 * Shows stored date-and-time periods as cards in a RecyclerView, one DateTimeModel per row, with
 * the time and date bounds in four text views. A card tap goes through the static
 * OnItemClickListener set by setOnItemClickListener, which receives the row's view and position.
 * The constructor also opens a DBHandler and loads every stored row into listDeleteItem.
 */
package com.melsavik.caller.name.announcer.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsavik.caller.name.announcer.R;
import com.melsavik.caller.name.announcer.database.DBHandler;
import com.melsavik.caller.name.announcer.model.DateTimeModel;

import java.util.ArrayList;
import java.util.List;

public class DateTimeListAdapter extends RecyclerView.Adapter<DateTimeListAdapter.ViewHolder> {


    private List<DateTimeModel> listDeleteItem;
    private Context mContext;
    private ArrayList<DateTimeModel> modelArrayList;
    /**
     * This is static, so every adapter instance and every ViewHolder share one listener, and the
     * latest setOnItemClickListener call wins.
     */
    static OnItemClickListener mItemClickListener;
    public static int positionDeleted;
    DBHandler dbHandler;

    public DateTimeListAdapter(Context context, ArrayList<DateTimeModel> listArrayList) {
        this.mContext = context;
        // The list is kept by reference, so the item count and bindings follow whatever the caller
        // later puts in it.
        this.modelArrayList = listArrayList;
        dbHandler = new DBHandler(mContext);

        listDeleteItem = dbHandler.getAllRows();
    }

    @Override
    public int getItemCount() {
        return modelArrayList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {

        DateTimeModel dateTimeModel = modelArrayList.get(i);
        // Only the "from" views get a label prefix; the "to" views show the raw stored strings.
        viewHolder.Tv_item_time_from.setText("Time: " + dateTimeModel.getTimeFrom());
        viewHolder.Tv_item_time_to.setText(dateTimeModel.getTimeTo());

        viewHolder.Tv_item_date_from.setText("Date: " + dateTimeModel.getDateFrom());
        viewHolder.Tv_item_date_to.setText(dateTimeModel.getDateTo());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the holder's view itself.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_layout, viewGroup, false);

        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected TextView Tv_item_time_from;
        protected TextView Tv_item_time_to;
        protected TextView Tv_item_date_from;
        protected TextView Tv_item_date_to;
        protected CardView cardView;

        public ViewHolder(View view) {
            super(view);


            this.Tv_item_time_from = view.findViewById(R.id.time_from);
            this.Tv_item_time_to = view.findViewById(R.id.time_to);
            this.Tv_item_date_from = view.findViewById(R.id.date_from);
            this.Tv_item_date_to = view.findViewById(R.id.date_to);
            this.cardView = view.findViewById(R.id.card_view);
            // Only taps on the card view report clicks, with the holder itself acting as the click
            // handler.
            cardView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if(mItemClickListener != null) {
                // Passes itemView rather than the tapped card, along with the holder's position
                // from getPosition().
                mItemClickListener.onItemClick(itemView, getPosition());
            }
        }
    }


    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        // This writes the static field, so it replaces the listener for all adapters.
        this.mItemClickListener = mItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
