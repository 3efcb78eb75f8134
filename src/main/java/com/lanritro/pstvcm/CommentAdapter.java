/*
 * Displays comments as rows of user, text and date in a RecyclerView. The adapter copies the
 * comments it is given into its own list, and the update, add and clear methods change that list
 * and send the matching notify call, so callers never edit the displayed data directly. New
 * comments go to the top.
 */
package com.lanritro.pstvcm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.media3.common.util.Log;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter
        extends RecyclerView.Adapter<CommentAdapter.CommentHolder> {

    /**
     * Owned by the adapter; callers' lists are copied in, never stored.
     */
    private final ArrayList<CommentModel> list =
            new ArrayList<>();

    private final Context context;

    public CommentAdapter(
            Context context,
            List<CommentModel> comments
    ) {

        this.context = context;

        if (comments != null) {

            list.addAll(comments);
        }
    }

    @NonNull
    @Override
    public CommentHolder onCreateViewHolder(
            @NonNull ViewGroup parent,
            int viewType
    ) {

        // Inflates with the context given at construction rather than the parent's.
        View view =
                LayoutInflater.from(context)
                        .inflate(
                                R.layout.item_comment,
                                parent,
                                false
                        );

        return new CommentHolder(view);
    }

    @Override
    public void onBindViewHolder(
            @NonNull CommentHolder holder,
            int position
    ) {

        CommentModel item =
                list.get(position);
        // Logs each bind, including the comment text, under the COMMENTS tag.
        Log.d(
                "COMMENTS",
                "BINDING COMMENT position="
                        + position
                        + " name="
                        + item.getUsername()
                        + " message="
                        + item.getComment()
        );
        holder.txtUser.setText(
                item.getUsername()
        );

        holder.txtComment.setText(
                item.getComment()
        );

        holder.txtDate.setText(
                item.getDate()
        );
    }

    @Override
    public int getItemCount() {

        return list.size();
    }

    public void updateComments(
            List<CommentModel> comments
    ) {

        // Replaces the whole list; a null argument leaves it empty and the view shows no rows.
        list.clear();

        if (comments != null) {

            list.addAll(comments);
        }

        notifyDataSetChanged();
        Log.d(
                "COMMENTS",
                "Adapter list size = "
                        + list.size()
        );
    }

    public void addComment(
            CommentModel comment
    ) {

        // Null comments are ignored.
        if (comment == null) {

            return;
        }

        // Inserted at index 0 so the newest comment appears first; notifyItemInserted(0) shifts
        // the existing rows down by one instead of redrawing all.
        list.add(0, comment);

        notifyItemInserted(0);
    }

    public void clearComments() {

        // The size is taken before clearing because the list is empty afterwards; with 3 comments
        // this sends notifyItemRangeRemoved(0, 3), and an already empty list sends nothing.
        int size = list.size();
        list.clear();

        if (size > 0) {
            notifyItemRangeRemoved(0, size);
        }
    }

    static class CommentHolder
            extends RecyclerView.ViewHolder {

        TextView txtUser;
        TextView txtComment;
        TextView txtDate;

        public CommentHolder(
                @NonNull View itemView
        ) {

            super(itemView);

            txtUser =
                    itemView.findViewById(
                            R.id.txtUser
                    );

            txtComment =
                    itemView.findViewById(
                            R.id.txtComment
                    );

            txtDate =
                    itemView.findViewById(
                            R.id.txtDate
                    );
        }
    }
}
