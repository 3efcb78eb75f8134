/*
 * Shows each NewsModel's image as a slider page, loading getImage() with Glide into the single
 * ImageView of item_slider. The Context passed in is used both to inflate pages and for Glide. The
 * list reference is read at bind time, so its current size sets the page count.
 */
package com.lanritro.pstvcm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class SliderAdapter extends RecyclerView.Adapter<SliderAdapter.SliderViewHolder> {
    private Context context;
    private ArrayList<NewsModel> sliderList;

    public SliderAdapter(Context context, ArrayList<NewsModel> sliderList) {
        this.context = context;
        this.sliderList = sliderList;
    }

    @NonNull
    @Override
    public SliderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_slider, parent, false);
        return new SliderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SliderViewHolder holder, int position) {
        NewsModel news = sliderList.get(position);
        // Calling into() on a recycled holder's ImageView replaces any earlier Glide request for
        // that view, so pages do not show a stale image once loading completes.
        Glide.with(context).load(news.getImage()).placeholder(R.drawable.ic_launcher_background).into(holder.imageView);
    }

    @Override
    public int getItemCount() {
        return sliderList.size();
    }

    static class SliderViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        public SliderViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.sliderImage);
        }
    }
}
