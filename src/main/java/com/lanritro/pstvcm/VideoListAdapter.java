/*
 * Shows a list of raw JSON video objects in a RecyclerView. Each item_video row gets a single
 * title text, and a tap passes the unchanged JSONObject to the OnVideoClick callback. The adapter
 * holds the caller's list without copying, so getItemCount and binding both read it directly.
 */
package com.lanritro.pstvcm;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import java.util.List;

/**
 * The video list panel: one row per video with its title (title, else name, else video_title),
 * a click reports the video.
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.ViewHolder> {

    public interface OnVideoClick {
        void onClick(JSONObject video);
    }

    private final List<JSONObject> videos;
    private final OnVideoClick listener;

    public VideoListAdapter(List<JSONObject> videos, OnVideoClick listener) {
        this.videos = videos;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_video, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        JSONObject video = videos.get(position);
        // optString with an empty default yields an empty string when the key is absent, so trim
        // always has a string; a value of only spaces counts as empty and falls through to the
        // next key.
        String title = video.optString("title", "").trim();
        if (title.isEmpty()) {
            title = video.optString("name", "").trim();
        }
        // Example: {"title":" ","video_title":"Clip"} shows Clip, because the blank title and the
        // missing name both trim to empty.
        if (title.isEmpty()) {
            title = video.optString("video_title", "").trim();
        }
        holder.title.setText(title);
        holder.itemView.setOnClickListener(v -> listener.onClick(video));
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView title;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.txtVideoTitle);
        }
    }
}
