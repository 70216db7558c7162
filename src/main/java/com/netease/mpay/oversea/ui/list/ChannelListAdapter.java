/*
 * Shows login channels in a RecyclerView with one fixed row layout. That layout holds both a wide
 * background with text and a small background. ChannelViewHolder.bind chooses which of the two is
 * visible for each item, styles it from the item's ButtonHolder, and forwards a tap to
 * ChannelClickListener with the item's login type.
 */
package com.netease.mpay.oversea.ui.list;

import android.app.Activity;
import android.content.Context;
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

public class ChannelListAdapter extends RecyclerView.Adapter<ChannelListAdapter.ChannelViewHolder> {
    private Context context;
    private ChannelClickListener listener;
    private ArrayList<ChannelButtons<ButtonHolder>> items;

    public ChannelListAdapter(Context context, ArrayList<ChannelButtons<ButtonHolder>> items, ChannelClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context must be an Activity, because the cast fails for any other Context type.
        View root = ((Activity) context).getLayoutInflater().inflate(R.layout.netease_mpay_oversea__passport_login_item, parent, false);
        ChannelViewHolder holder = new ChannelViewHolder(root);
        return holder;
    }

    @Override
    public void onBindViewHolder(ChannelViewHolder holder, int position) {
        holder.bind(items.get(position), listener);
    }

    @Override
    public int getItemCount() {
        // The list is not null-checked, so items must be non-null.
        return items.size();
    }


    public static class ChannelViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;
        private ImageView backgroundView;
        private ImageView smallBackgroundView;
        private View rootView;

        public ChannelViewHolder(View root) {
            super(root);
            rootView = root;
            backgroundView = (ImageView) root.findViewById(R.id.netease_mpay_oversea__channel_background);
            smallBackgroundView = (ImageView) root.findViewById(R.id.netease_mpay_oversea__channel_background_small);
            textView = (TextView) root.findViewById(R.id.netease_mpay_oversea__channel_text);
        }

        void bind(final ChannelButtons<ButtonHolder> item, final ChannelClickListener listener) {
            // The MORE entry shows only the small icon and hides the text. Holders are recycled,
            // so each branch sets all three visibilities; a row reused from the other kind is then
            // fully reset.
            if (item.channel == LoginType.MORE) {
                smallBackgroundView.setVisibility(View.VISIBLE);
                backgroundView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                ViewUtil.setButtonBackground(item.channel, item.data.button.getIcon(), smallBackgroundView);
            } else {
                smallBackgroundView.setVisibility(View.GONE);
                backgroundView.setVisibility(View.VISIBLE);
                textView.setVisibility(View.VISIBLE);
                ViewUtil.setButtonBackground(item.channel, item.data.button.getIcon(), backgroundView);
                textView.setText(item.data.button.getTitle());
                TextWidgetUtils.fitChannelText(item.data.button.getTitle(), textView);
                textView.setTextColor(item.data.button.getTextColor());
            }
            // A new click handler replaces the previous one on every bind, so a recycled row
            // always reports its current item's channel. With a null listener the tap does
            // nothing.
            rootView.setOnClickListener(new SafeClickListener() {
                @Override
                protected void onSafeClick(View v) {
                    if (listener != null) {
                        listener.onChannelClick(item.channel);
                    }
                }
            }.toClickListener());
        }
    }

    public interface ChannelClickListener {
        void onChannelClick(LoginType channelType);
    }
}
