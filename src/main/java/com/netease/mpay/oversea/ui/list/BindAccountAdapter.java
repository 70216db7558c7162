/*
 * Lists login channels as rows on a binding screen, each with an icon, a title and a status text.
 * The adapter only inflates rows and passes each ChannelButtons item, together with the shared
 * BindActionListener, to BindViewHolder.bind. From the item's selected and enabled flags, bind
 * decides how the row looks and whether a tap reports a bind or an unbind.
 */
package com.netease.mpay.oversea.ui.list;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.ui.ChannelButtons;
import com.netease.mpay.oversea.widget.SafeClickListener;
import com.netease.mpay.oversea.widget.TextWidgetUtils;
import com.netease.mpay.oversea.widget.ViewUtil;

import java.util.ArrayList;

public class BindAccountAdapter extends RecyclerView.Adapter<BindAccountAdapter.BindViewHolder> {
    private Context context;
    private int layoutId;
    protected ArrayList<ChannelButtons<ChannelButtons.ChannelButtonState>> items;
    protected BindActionListener listener;

    public BindAccountAdapter(Context context, int layoutId, ArrayList<ChannelButtons<ChannelButtons.ChannelButtonState>> items, BindActionListener listener) {
        this.context = context;
        this.layoutId = layoutId;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public BindViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context must be an Activity, because the cast fails for any other Context type.
        View root = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
        BindViewHolder holder = new BindViewHolder(root);
        return holder;
    }

    @Override
    public void onBindViewHolder(final BindViewHolder holder, int position) {
        holder.bind(items.get(position), listener);
    }

    @Override
    public int getItemCount() {
        // The list is not null-checked here, so items must be non-null for as long as the adapter
        // is attached.
        return items.size();
    }

    public static class BindViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView iconView;
        TextView titleView;
        TextView statusView;

        public BindViewHolder(View root) {
            super(root);
            rootView = root;
            iconView = (ImageView) root.findViewById(R.id.netease_mpay_oversea__bind_icon);
            titleView = (TextView) root.findViewById(R.id.netease_mpay_oversea__bind_title);
            statusView = (TextView) root.findViewById(R.id.netease_mpay_oversea__bind_status);
        }

        public void bind(final ChannelButtons<ChannelButtons.ChannelButtonState> item, final BindActionListener listener) {
            final boolean enabled;
            final ChannelButtons.ChannelButtonState state = item.data;
            // A selected channel counts as already bound. It shows its own label, and its status
            // reads the go-unbind text when the item is enabled and the bound text otherwise. A
            // disabled bound row is made unclickable further down.
            if (state.selected) {
                iconView.setImageDrawable(state.button.getIcon());
                titleView.setText(item.data.label);
                TextWidgetUtils.fitRegionText(item.data.button.getTitle(), titleView);
                enabled = item.data.enabled;
                statusView.setText(enabled ? PluginHelper.getStringById(rootView.getContext(), R.string.netease_mpay_oversea__go_unbind) :
                        PluginHelper.getStringById(rootView.getContext(), R.string.netease_mpay_oversea__bound));
            } else {
                // An unselected channel is not bound yet. Its row is always enabled, takes the
                // channel's button colours and invites binding.
                ViewUtil.setButtonBackground(item.channel, state.button.getIcon(), iconView);
                titleView.setText(item.data.button.getTitle());
                titleView.setTextColor(item.data.button.getTextColor());
                TextWidgetUtils.fitRegionText(item.data.button.getTitle(), titleView);
                enabled = true;
                statusView.setText(PluginHelper.getStringById(rootView.getContext(), R.string.netease_mpay_oversea__go_bind));
            }
            // Clickable and enabled follow the same flag, so a bound row with enabled false
            // ignores taps and shows its disabled drawable state.
            rootView.setClickable(enabled);
            rootView.setEnabled(enabled);
            if (enabled) {
                // Only enabled rows get the channel-styled background and a click handler.
                // Disabled rows have their listener cleared below, so a recycled holder does not
                // keep the handler of an earlier item.
                ViewUtil.setButtonBackground(item.channel, rootView.getBackground(), rootView);
                rootView.setOnClickListener(new SafeClickListener() {
                    @Override
                    protected void onSafeClick(View v) {
                        // Taps are dropped when no listener is set or when the item has no
                        // channel.
                        if (listener != null && item.channel != null) {
                            // A selected item goes to onUnbindClick only when the session allows
                            // unbinding. In every other case, including a selected enabled row
                            // while unbinding is off, the tap is reported as onBindClick.
                            if (item.data.selected && SdkContext.getSessionState().isUnbindEnabled()) {
                                listener.onUnbindClick(item);
                            } else {
                                listener.onBindClick(item);
                            }
                        }
                    }
                }.toClickListener());
            } else {
                rootView.setOnClickListener(null);
            }
        }
    }

    public interface BindActionListener {
        void onBindClick(ChannelButtons<ChannelButtons.ChannelButtonState> item);

        void onUnbindClick(ChannelButtons<ChannelButtons.ChannelButtonState> item);
    }
}
