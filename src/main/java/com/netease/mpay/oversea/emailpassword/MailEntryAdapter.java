/*
 * Feeds a RecyclerView with PageItem entries, one row per item. onCreateViewHolder inflates the
 * row layout, and EntryViewHolder caches the row's icon and title and gives it a ripple
 * background. onBindViewHolder passes the entry at each position to bind, which fills the row and
 * sets a click listener. That listener runs the entry's own listener, if it has one, and then logs
 * the click under the entry's key. The adapter holds the list it is given by reference.
 */
package com.netease.mpay.oversea.emailpassword;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.trackers.MCountTracker;
import com.netease.mpay.oversea.ui.page.PageItem;
import com.netease.mpay.oversea.widget.ViewUtil;

import java.util.ArrayList;

public class MailEntryAdapter extends RecyclerView.Adapter<MailEntryAdapter.EntryViewHolder> {
    private ArrayList<PageItem> entries;
    private Context context;

    @Override
    public EntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context given to the constructor must be an Activity, because it is cast here to
        // reach its layout inflater; any other Context throws ClassCastException.
        Activity activity = (Activity) this.context;
        View view = activity.getLayoutInflater().inflate(R.layout.netease_mpay_oversea__security_mail_entry_item, parent, false);

        return new EntryViewHolder(view);
    }

    public MailEntryAdapter(Context context, ArrayList<PageItem> entries) {
        this.entries = entries;
        this.context = context;
    }


    @Override
    public int getItemCount() {
        // A null list passed to the constructor is not checked, so this throws
        // NullPointerException.
        return this.entries.size();
    }

    @Override
    public void onBindViewHolder(EntryViewHolder holder, int position) {
        PageItem e = this.entries.get(position);
        holder.bind(e);
    }

    public static class EntryViewHolder  extends RecyclerView.ViewHolder{
        View root;
        ImageView icon;
        TextView title;

        public EntryViewHolder(View itemView) {
            super(itemView);
            this.root = itemView;
            this.icon = itemView.findViewById(R.id.netease_mpay_oversea__icon);
            itemView.findViewById(R.id.netease_mpay_oversea__enter);
            this.title = itemView.findViewById(R.id.netease_mpay_oversea__title);
            Drawable background = this.root.getBackground();
            // The ripple colour comes from a colour resource and is applied over whatever
            // background the row layout already defines.
            ViewUtil.setRippleBackground(background, this.root, this.root.getContext().getResources().getColor(R.color.netease_mpay_oversea__usercenter_entry_ripple));

        }

        public void bind(PageItem entry) {
            // Holders are recycled across positions, so each bind resets enabled state, text, icon
            // and listener rather than relying on what an earlier row left behind.
            this.root.setEnabled(true);
            this.title.setText(entry.text);


            entry.labelBuilder.applyTo(this.icon, 0, 0);

            // A new listener is created on each bind and captures this entry, so a recycled row
            // never fires the action of the entry it showed before.
            this.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(entry.clickListener != null) {
                        entry.clickListener.onClick(v);
                    }
                    // The click is logged whether or not the entry has a listener.
                    MCountTracker.getInstance().logViewClicked(root.getContext(), entry.key);
                }
            });
        }
    }
}
