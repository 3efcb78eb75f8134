/*
 * Feeds a RecyclerView from a list of ChannelModel. Each row, inflated from item_otherchannel,
 * shows the channel's one-based position and its name, and tapping the row hands that channel to
 * the OnChannelClick callback given at construction. The adapter reads the caller's list directly,
 * without copying it.
 */
package com.lanritro.pstvcm;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The channel panel's list: number and name of each channel, a click reports the channel.
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {

    public interface OnChannelClick {
        void onClick(ChannelModel channel);
    }

    private final List<ChannelModel> channels;
    private final OnChannelClick listener;

    public ChannelAdapter(List<ChannelModel> channels, OnChannelClick listener) {
        this.channels = channels;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_otherchannel, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ChannelModel channel = channels.get(position);
        // Numbers are positions plus one, so the first row reads 1; they follow list order, not
        // any id of the channel.
        holder.number.setText(String.valueOf(position + 1));
        holder.name.setText(channel.getName());
        // The lambda captures this row's channel, so a recycled holder reports whichever channel
        // it was last bound to.
        holder.itemView.setOnClickListener(v -> listener.onClick(channel));
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView number;
        final TextView name;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            number = itemView.findViewById(R.id.txtChannelNumber);
            name = itemView.findViewById(R.id.txtChannelName);
        }
    }
}
