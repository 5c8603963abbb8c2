/*
 * RecyclerView adapter that draws each ServerLocation as a row with its flag, city, country, a
 * free or premium badge and a connect button. Premium status is read once in the constructor, so a
 * purchase made later does not relabel rows until a new adapter is built. Pressing connect shrinks
 * the button while held and reports the row's position to the ItemClickListener. The list passed
 * in is read directly rather than copied by this code, so the caller must notify the adapter after
 * changing it.
 */
package com.ixrirel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrirel.Classes.ItemClickListener;
import com.ixrirel.Model.ServerLocation;
import com.ixrirel.R;
import com.ixrirel.AppUtils;
import com.ixrirel.subscription.SharedPrefs;

import java.util.ArrayList;

public class ServerListAdapter extends RecyclerView.Adapter<ServerListAdapter.ViewHolder> {
    private Context context;
    private ArrayList<ServerLocation> servers;
    public ItemClickListener listener;
    public boolean isPremium;

    public ServerListAdapter(Context context, ArrayList<ServerLocation> servers, ItemClickListener listener){
        this.context=context;
        this.servers=servers;
        this.listener=listener;
        // Defaults to false when the key has never been written.
        isPremium= SharedPrefs.getBoolean2(context,"is_purchase_premium",false);
    }
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView flagView;
        public TextView cityView;
        public TextView countryView;
        public  TextView premiumView;
        public TextView connectView;

        public ViewHolder(View view) {
            super(view);
            flagView = view.findViewById(R.id.iv_flag);
            cityView = view.findViewById(R.id.txt_locaion_city);
            countryView = view.findViewById(R.id.txt_locaion_country);
            premiumView = view.findViewById(R.id.txt_free_or_premium);
            connectView =view.findViewById(R.id.txt_csv_connect);
            LinearLayout llMain = view.findViewById(R.id.llMain);
        }
    }


    @Override
    public void onBindViewHolder(ServerListAdapter.ViewHolder holder, int position) {
        // Tagging the row view with its server lets code holding only the view find the matching
        // item.
        holder.itemView.setTag(servers.get(position));
        ServerLocation selectedServer=servers.get(position);

        // Resource names cannot contain hyphens, hence the replacement: flag code "us-ca" resolves
        // the drawable "us_ca". The flag code must be non-null.
        holder.flagView.setImageResource(AppUtils.getResourceId(context,selectedServer.getFlagCode().replace("-", "_"), "drawable", context.getPackageName()));
        holder.cityView.setText(selectedServer.getCity());
        holder.countryView.setText(selectedServer.getCountry());

        if (!isPremium)
        {
            // Without premium, positions 0 to 3 are labelled free, so the first four rows are
            // free. Position 3 shows free and position 4 shows premium.
            if (position<=3)
            {
                holder.premiumView.setText(context.getResources().getString(R.string.free));
                holder.premiumView.setBackground(context.getResources().getDrawable(R.drawable.csv_data_list_free_btn_bg));
            }else {
                holder.premiumView.setText(context.getResources().getString(R.string.premium_item));
                holder.premiumView.setBackground(context.getResources().getDrawable(R.drawable.csv_data_list_premium_btn_bg));
            }
        }else {
            // Premium users see every row labelled premium.
            holder.premiumView.setText(context.getResources().getString(R.string.premium_item));
            holder.premiumView.setBackground(context.getResources().getDrawable(R.drawable.csv_data_list_premium_btn_bg));
        }

        // The button is scaled to 85% on press. Up or cancel restores full size, so a finger
        // sliding off the row does not leave it shrunk.
        holder.connectView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setScaleX(0.85f);
                        view.setScaleY(0.85f);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        view.setScaleX(1f);
                        view.setScaleY(1f);
                        view.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        view.setScaleX(1f);
                        view.setScaleY(1f);
                        break;
                }

                // Returning false leaves the event unconsumed, so the click listener below still
                // fires.
                return false;
            }
        });
        holder.connectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the position captured when the row was bound, which is why list changes
                // need a notify call to rebind rows. The listener must be non-null.
                listener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return servers.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.csv_data_list,parent,false);
        return new ViewHolder(v);
    }
}
