/*
 * Shows a list of servers as tappable rows in a RecyclerView, styling each row by its connected
 * flag and network number. Tapping a row flips its look between the START and STOP styles, reports
 * the tap to a listener with a status code, and saves the tapped position in UserDefaults. The
 * adapter and the listener share the server list, and either addData or setData replaces it and
 * redraws every row.
 */
package com.selvador.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.utils.UserDefaults;
import com.selvador.R;
import com.selvador.model.Server;

import java.util.ArrayList;

public class ServerConnectListAdapter extends RecyclerView.Adapter<ServerConnectListAdapter.ViewHolder> {
    ArrayList<Server> servers = new ArrayList<>();
    ServerClickChangedListener clickListener;
    boolean enabled = false;
    Activity activity;

    /**
     * Keeps the caller's list by reference rather than copying it, so later changes to that list
     * show up after the next notify call.
     */
    public ServerConnectListAdapter(Activity act, ArrayList<Server> servers, boolean enable, ServerClickChangedListener listener) {
        this.servers = servers;
        activity = act;
        clickListener = listener;
        enabled = enable;
    }

    /**
     * Empties the list it currently holds, then switches to the given list and redraws all rows.
     */
    public void addData(ArrayList<Server> list){
        servers.clear();
        servers = list;
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {

        return servers.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        Server server = servers.get(position);


        holder.serverName.setText(server.ipName);
        // A connected server gets the START label, the checked icon and the colored background;
        // any other server gets STOP, unchecked and the plain background.
        if(server.isConnected){
            holder.serverName.setTextColor(Color.parseColor("#ffffff"));
            holder.connectedText.setTextColor(Color.parseColor("#0855BB"));
            holder.connectedText.setText("START");
            holder.statusImage.setImageResource(R.drawable.checked);
            holder.clickableRow.setBackground(activity.getResources().getDrawable(R.drawable.rounded_textview_colored));

        }else {
            holder.serverName.setTextColor(Color.parseColor("#0855BB"));
            holder.connectedText.setTextColor(Color.parseColor("#ffffff"));
            holder.connectedText.setText("STOP");
            holder.clickableRow.setBackground(activity.getResources().getDrawable(R.drawable.rounded_textview));
            holder.statusImage.setImageResource(R.drawable.unchecked);
        }


        // Network 1 and network 2 each pick their own logo drawable, and any other value falls
        // back to the no_image placeholder.
        if(server.network==1){
            holder.serverLogo.setImageDrawable(activity.getResources().getDrawable(R.drawable.etisalat));

        }else if(server.network==2){
            holder.serverLogo.setImageDrawable(activity.getResources().getDrawable(R.drawable.du));
        }else {
            holder.serverLogo.setImageDrawable(activity.getResources().getDrawable(R.drawable.no_image));
        }

        // The toggle reads the label shown on the row, not the Server model, so it flips from
        // whatever state the row currently displays.
        holder.clickableRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if(clickListener!=null){
                  // A row showing STOP switches to the START look and reports status 1; a row
                  // showing START switches back and reports status 2.
                  if(holder.connectedText.getText().equals("STOP")){
                      holder.serverName.setTextColor(Color.parseColor("#ffffff"));
                      holder.connectedText.setTextColor(Color.parseColor("#0855BB"));
                      holder.connectedText.setText("START");
                      holder.clickableRow.setBackground(activity.getResources().getDrawable(R.drawable.rounded_textview_colored));
                      holder.statusImage.setImageResource(R.drawable.checked);
                      clickListener.onServerClick(position, 1);

                  }else if(holder.connectedText.getText().equals("START")){
                      holder.serverName.setTextColor(Color.parseColor("#0855BB"));
                      holder.connectedText.setTextColor(Color.parseColor("#ffffff"));
                      holder.connectedText.setText("STOP");
                      holder.statusImage.setImageResource(R.drawable.unchecked);
                      holder.clickableRow.setBackground(activity.getResources().getDrawable(R.drawable.rounded_textview));
                      clickListener.onServerClick(position, 2);
                  }else {
               // Any other label leaves the row unchanged and reports status 3.
               clickListener.onServerClick(position, 3);
              }
              }
              // Runs even when no listener is set, so every tap saves the row position.
              UserDefaults userDefaults = new UserDefaults(activity.getApplicationContext());
                userDefaults.setSelectedServerPos(position);
                userDefaults.save();


            }
        });

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passes false for attachToRoot because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.server_list_item, parent, false);
        return new ViewHolder(view);
    }


    /**
     * Unlike addData, this swaps in the new list without clearing the old one.
     */
    public void setData(ArrayList<Server> serverList){
        servers = serverList;
        notifyDataSetChanged();
    }

    public interface ServerClickChangedListener {
        /**
         * The status argument is 1, 2 or 3, as chosen by the click handler in onBindViewHolder.
         */
        public void onServerClick(int position, int status);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        TextView serverName;
        TextView connectedText;
        ImageView serverLogo;
        ImageView statusImage;
        RelativeLayout clickableRow;

        /**
         * Looks up the row's views once, so each bind reuses them without calling findViewById
         * again.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            serverName = itemView.findViewById(R.id.tv_server_name);
            connectedText = itemView.findViewById(R.id.connected_text);
            serverLogo = itemView.findViewById(R.id.server_logo);
            statusImage = itemView.findViewById(R.id.image_server_list);
            clickableRow = itemView.findViewById(R.id.clickable_row);

        }
    }
}
