/*
 * Turns a list of VideoItems into search rows that show a channel name, a description and a
 * circular thumbnail, and reports row taps through OnSearchItemClickListener. The adapter keeps
 * the caller's list object and reads it at bind time, so the owner changes that list and then
 * notifies the adapter. Thumbnails are loaded with Glide only for image URLs that start with
 * "http" and are not one host's bare root; every other row gets the default app icon.
 */
package com.lanritro.pstvcm;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class SearchVideoAdapter extends RecyclerView.Adapter<SearchVideoAdapter.ViewHolder> {

    private final List<MainActivity.VideoItem> videoList;
    private final OnSearchItemClickListener clickListener;

    public interface OnSearchItemClickListener {
        void onVideoItemClicked(MainActivity.VideoItem item);
    }

    /**
     * Both references are stored as given. The listener may be null, in which case taps do
     * nothing.
     */
    public SearchVideoAdapter(List<MainActivity.VideoItem> videoList, OnSearchItemClickListener clickListener) {
        this.videoList = videoList;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MainActivity.VideoItem item = videoList.get(position);

        holder.txtChannel.setText(item.getChannelName());
        holder.txtDescription.setText(item.getDescription());

        // --- Glide Frame Thumbnail Rendering ---
        String rawImageUrl = item.getImageUrl();
        // Trimming lets a URL padded with spaces still pass the "http" prefix check; a null URL
        // becomes "" and takes the default-icon branch.
        String imageUrl = (rawImageUrl != null) ? rawImageUrl.trim() : "";

        // For example, "empty_image" fails the prefix check. The host's root address on its own is
        // refused in any of its four forms (http or https, with or without a trailing slash), and
        // case is ignored in every comparison.
        if (imageUrl != null && !imageUrl.isEmpty() &&
                imageUrl.toLowerCase().startsWith("http") &&
                !imageUrl.equalsIgnoreCase("https://videohub.example") &&
                !imageUrl.equalsIgnoreCase("https://videohub.example/") &&
                !imageUrl.equalsIgnoreCase("http://videohub.example") &&
                !imageUrl.equalsIgnoreCase("http://videohub.example/")) {

            // Glide memory options do not take part in the disk cache key; disk caching is
            // switched off for this load anyway.
            Option<Long> frameOption = Option.memory("com.bumptech.glide.load.resource.bitmap.VideoModel.Frame_Option",
                    -1L);

            Glide.with(holder.itemView.getContext())
                    .asBitmap()
                    .load(imageUrl)
                    .set(frameOption, -1L)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .circleCrop()
                    .placeholder(android.R.drawable.sym_def_app_icon)
                    .error(android.R.drawable.sym_def_app_icon)
                    .into(holder.imgProfile);
        } else {
            // clear cancels any load still pending on a recycled holder, so an image for an
            // earlier row cannot arrive after the default icon is set.
            Glide.with(holder.itemView.getContext()).clear(holder.imgProfile);
            holder.imgProfile.setImageResource(android.R.drawable.sym_def_app_icon);
        }

        // The listener is set again on each bind so the lambda captures this position's item
        // rather than the one the holder showed before.
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onVideoItemClicked(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return videoList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imgProfile;
        TextView txtChannel, txtDescription;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            imgProfile = itemView.findViewById(R.id.searchProfileImage);
            txtChannel = itemView.findViewById(R.id.searchTxtChannel);
            txtDescription = itemView.findViewById(R.id.searchTxtDescription);
        }
    }
}
