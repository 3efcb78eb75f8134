/*
 * Works like ChannelAdapters, but for channelh items and with a watched marker. filter rebuilds
 * the visible subset from the list given at construction, and onBindViewHolder draws a number, the
 * name, a group label and, for channels whose play value is 1, a blue check mark after the name.
 * Taps reach the listener only when one was supplied.
 */
package com.lanritro.pstvcm;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChannelAdapterss extends RecyclerView.Adapter<ChannelAdapterss.ViewHolder> {

    public interface OnChannelClick {
        void onClick(channelh channel);
    }

    private final List<channelh> allChannels;
    private final List<channelh> visibleChannels = new ArrayList<>();
    private final OnChannelClick listener;

    public ChannelAdapterss(List<channelh> channels, OnChannelClick listener) {
        this.allChannels = channels;
        this.listener = listener;
        // A null list leaves the visible list empty, so getItemCount returns 0.
        if (channels != null) {
            visibleChannels.addAll(channels);
        }
    }

    public void filter(String text) {
        // Blank input restores the full list; otherwise matching is case-insensitive using
        // Locale.ROOT.
        String query = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        visibleChannels.clear();

        if (query.isEmpty()) {
            visibleChannels.addAll(allChannels);
        } else {
            for (channelh channel : allChannels) {
                if (channel == null) continue;

                String name = channel.getName() == null ? "" : channel.getName().toLowerCase(Locale.ROOT);
                String group = channel.getGroup() == null ? "" : channel.getGroup().toLowerCase(Locale.ROOT);
                String url = channel.getUrl() == null ? "" : channel.getUrl().toLowerCase(Locale.ROOT);

                // Keeps a channel when the query appears anywhere in its name, group or URL.
                if (name.contains(query) || group.contains(query) || url.contains(query)) {
                    visibleChannels.add(channel);
                }
            }
        }

        notifyDataSetChanged();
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

        channelh channel = visibleChannels.get(position);

        holder.number.setText(String.valueOf(position + 1));

        // The name is trimmed so the mark sits exactly two spaces after the visible text.
        String channelName =
                channel.getName() == null ? "" : channel.getName().trim();

        // Only a play value of exactly 1 counts as watched; any other value shows the plain name.
        boolean watched = channel.getPlay() == 1;

        // Played channels get a blue check mark after the name
        if (watched) {

            // The color span covers only the last character. For the name "Sport" the text is
            // "Sport  ✓", length 8, so the span runs from 7 to 8 and colors just the mark.
            String checkedName = channelName + "  \u2713";

            SpannableString spannable =
                    new SpannableString(checkedName);

            int checkStart = checkedName.length() - 1;

            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the color from spreading to text inserted at either
            // edge of the mark.
            spannable.setSpan(
                    new ForegroundColorSpan(
                            Color.rgb(33, 150, 243)
                    ),
                    checkStart,
                    checkedName.length(),
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            holder.name.setText(spannable);

        } else {

            holder.name.setText(channelName);
        }

        String group = channel.getGroup();

        // Missing or blank groups fall back to "IPTV".
        if (group == null || group.trim().isEmpty()) {
            group = "IPTV";
        }

        holder.group.setText(group.trim());

        // The listener field may be null, in which case the tap does nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(channel);
            }
        });
    }

    @Override
    public int getItemCount() {
        return visibleChannels.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView number;
        final TextView name;
        final TextView group;

        ViewHolder(@NonNull View itemView) {
            super(itemView);

            number = itemView.findViewById(R.id.txtChannelNumber);
            name = itemView.findViewById(R.id.txtChannelName);
            group = itemView.findViewById(R.id.txtChannelGroup);
        }
    }
}
