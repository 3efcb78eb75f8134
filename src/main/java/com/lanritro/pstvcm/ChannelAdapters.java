/*
 * Shows channels in a RecyclerView and narrows them with a text search. The adapter keeps the list
 * it was given plus a visible subset; filter rebuilds that subset and redraws, and binding,
 * counting and taps all use the subset. Each row shows a one-based number, the name and a group,
 * and a tap passes its channel to the listener.
 */
package com.lanritro.pstvcm;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChannelAdapters
        extends RecyclerView.Adapter<ChannelAdapters.ViewHolder> {

    public interface OnChannelClick {
        void onClick(Channel channel);
    }

    /**
     * Held by reference, so changes the caller makes to this list appear at the next filter call.
     */
    private final List<Channel> allChannels;
    private final List<Channel> visibleChannels = new ArrayList<>();

    private final OnChannelClick listener;

    public ChannelAdapters(
            List<Channel> channels,
            OnChannelClick listener
    ) {

        this.allChannels = channels;
        this.listener = listener;

        visibleChannels.addAll(channels);
    }

    public void filter(String text) {

        // Null counts as empty; trimming and Locale.ROOT lowercasing make matching
        // case-insensitive and independent of the device language.
        String query = text == null
                ? ""
                : text.trim().toLowerCase(Locale.ROOT);

        visibleChannels.clear();

        if (query.isEmpty()) {

            visibleChannels.addAll(allChannels);

        } else {

            for (Channel channel : allChannels) {

                if (channel == null) continue;

                String name = channel.getName() == null
                        ? ""
                        : channel.getName().toLowerCase(Locale.ROOT);

                String group = channel.getGroup() == null
                        ? ""
                        : channel.getGroup().toLowerCase(Locale.ROOT);

                String url = channel.getUrl() == null
                        ? ""
                        : channel.getUrl().toLowerCase(Locale.ROOT);

                // Substring match on name, group or URL; the query "News" becomes "news" and
                // matches a channel named "World News".
                if (name.contains(query)
                        || group.contains(query)
                        || url.contains(query)) {

                    visibleChannels.add(channel);
                }
            }
        }

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(
            @NonNull ViewGroup parent,
            int viewType
    ) {

        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(
                        R.layout.item_otherchannel,
                        parent,
                        false
                );

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(
            @NonNull ViewHolder holder,
            int position
    ) {

        // Numbers come from the position in the filtered list, so rows are renumbered from 1 after
        // each filter rather than keeping their place in the full list.
        Channel channel = visibleChannels.get(position);

        // Channel number
        holder.number.setText(
                String.valueOf(position + 1)
        );

        // Channel name
        holder.name.setText(
                channel.getName()
        );

        // Group
        String group = channel.getGroup();

        // A missing or blank group is shown as "IPTV"; otherwise the group is shown trimmed.
        if (group == null || group.trim().isEmpty()) {

            group = "IPTV";
        }

        holder.group.setText(
                group.trim()
        );

        // Set on every bind because a recycled holder must point at the channel it currently
        // shows.
        holder.itemView.setOnClickListener(
                v -> listener.onClick(channel)
        );
    }

    @Override
    public int getItemCount() {

        return visibleChannels.size();
    }

    static class ViewHolder
            extends RecyclerView.ViewHolder {

        final TextView number;
        final TextView name;
        final TextView group;

        ViewHolder(@NonNull View itemView) {

            super(itemView);

            number = itemView.findViewById(
                    R.id.txtChannelNumber
            );

            name = itemView.findViewById(
                    R.id.txtChannelName
            );

            group = itemView.findViewById(
                    R.id.txtChannelGroup
            );
        }
    }
}
