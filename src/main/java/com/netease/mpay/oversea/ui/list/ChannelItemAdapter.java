/*
 * Shows the login channel buttons in a RecyclerView. Each row is inflated from the layout id given
 * to the constructor, and ChannelItemHolder binds it to one ChannelButtons entry. That entry's
 * button info supplies the background icon, title and text color. A tap reports the row's channel
 * to the OnChannelClickListener. The adapter stores the caller's list reference rather than a
 * copy.
 */
package com.netease.mpay.oversea.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.ui.ChannelButtons;
import com.netease.mpay.oversea.ui.ChannelButtons.ButtonHolder;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.TextWidgetUtils;
import com.netease.mpay.oversea.widget.ViewUtil;

import java.util.ArrayList;

public class ChannelItemAdapter extends RecyclerView.Adapter<ChannelItemAdapter.ChannelItemHolder> {
    private Context context;
    private int layoutId;
    private OnChannelClickListener listener;
    private ArrayList<ChannelButtons<ButtonHolder>> items;

    public ChannelItemAdapter(Context context, int layoutId, ArrayList<ChannelButtons<ButtonHolder>> items, OnChannelClickListener listener) {
        this.context = context;
        this.layoutId = layoutId;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ChannelItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for its layout params but not attached, since RecyclerView
        // attaches rows itself.
        View root = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new ChannelItemHolder(root);
    }

    @Override
    public void onBindViewHolder(ChannelItemHolder holder, int position) {
        holder.bind(items.get(position), listener);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never reached with null items.
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    public static class ChannelItemHolder extends RecyclerView.ViewHolder {
        private ImageView backgroundView;
        private TextView textView;

        public ChannelItemHolder(View root) {
            super(root);
            backgroundView = (ImageView) root.findViewById(R.id.netease_mpay_oversea__channel_background);
            textView = (TextView) root.findViewById(R.id.netease_mpay_oversea__channel_text);
        }

        void bind(final ChannelButtons<ButtonHolder> item, final OnChannelClickListener listener) {
            ChannelButtons.ButtonInfo button = item.data.button;
            if (backgroundView != null) {
                ViewUtil.setButtonBackground(item.channel, button.getIcon(), backgroundView);
            }
            if (textView != null) {
                // The MORE channel shows only its background, with no caption.
                if (item.channel == LoginType.MORE) {
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(button.getTitle());
                    TextWidgetUtils.fitChannelText(button.getTitle(), textView);
                    textView.setTextColor(button.getTextColor());
                }
            }
            // A new listener is set on every bind, so a recycled row reports the channel it shows
            // now, not the one bound before.
            itemView.setOnClickListener(new SafeClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    // With no listener, taps do nothing.
                    if (listener != null) {
                        listener.onChannelClick(item.channel);
                    }
                }
            }.toClickListener());
        }
    }

    public interface OnChannelClickListener {
        void onChannelClick(LoginType channel);
    }
}
