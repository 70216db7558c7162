/*
 * Lists media buckets, each row showing a name, an item count and a micro thumbnail of one item,
 * and keeps a selected mark on the last clicked row. The constructor marks the first bucket
 * selected. A click moves the isSelected flag from lastClickPosition to the clicked row, redraws
 * both rows, and then reports the position to BucketClickListener. Row layouts and child views are
 * resolved by resource name through ResUtil.
 */
package com.netease.ntunisdk.piclib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.piclib.dataholder.MediaBucketEntity;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.loader.ImageLoader;
import com.netease.ntunisdk.piclib.utils.ResUtil;
import com.netease.ntunisdk.piclib.view.TagImageView;

import java.util.List;

public class BucketRecAdapter extends RecyclerView.Adapter<BucketRecAdapter.BucketViewHolder> {
    private List<MediaBucketEntity> data;
    private final String theLayout = "item_us_bucket";
    private BucketClickListener clickListener;
    /**
     * Index of the row that currently carries the selected flag. It starts at 0 to match the flag
     * set in the constructor.
     */
    private int lastClickPosition;
    private Fragment fragment;

    /**
     * The list must hold at least one bucket, because data.get(0) throws on an empty list. The
     * flag is written on the caller's own entity objects, and the list reference is kept, so the
     * caller shares this selection state.
     */
    public BucketRecAdapter(Fragment fragment, List<MediaBucketEntity> data, BucketClickListener clickListener) {
        this.fragment = fragment;
        data.get(0).isSelected = true;
        this.data = data;
        this.clickListener = clickListener;
    }

    @Override
    public BucketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(
                ResUtil.getLayoutId(context, theLayout),
                parent, false);
        BucketViewHolder holder = new BucketViewHolder(view);

        // The position is read from the holder at click time, not captured at bind time, so it
        // stays correct after rows move.
        view.setOnClickListener(v -> {
            if (clickListener == null) {
                return;
            }
            // Clicking the row that is already selected skips the redraw but still notifies the
            // listener. For example, clicking row 0 right after construction only calls
            // onClick(0).
            if (lastClickPosition != holder.getAdapterPosition()) {
                data.get(lastClickPosition).isSelected = false;
                notifyItemChanged(lastClickPosition);
                lastClickPosition = holder.getAdapterPosition();
                data.get(lastClickPosition).isSelected = true;
                notifyItemChanged(lastClickPosition);
            }
            clickListener.onClick(holder.getAdapterPosition());
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(BucketViewHolder holder, int position) {
        MediaBucketEntity mediaBucketEntity = data.get(position);
        holder.tvBucketName.setText(mediaBucketEntity.bucketName);
        holder.tvBucketSize.setText(String.valueOf(mediaBucketEntity.getSize()));
        // INVISIBLE rather than GONE keeps the check mark and background in the row's layout when
        // it is not selected, so rows do not change size.
        if (mediaBucketEntity.isSelected) {
            holder.ivSelected.setVisibility(View.VISIBLE);
            holder.vBg.setVisibility(View.VISIBLE);
        } else {
            holder.ivSelected.setVisibility(View.INVISIBLE);
            holder.vBg.setVisibility(View.INVISIBLE);
        }

        // The bucket's offset indexes its mediaList to choose the cover item, so offset must lie
        // inside that list.
        MediaInfoEntity mediaInfoEntity = mediaBucketEntity.mediaList.get(mediaBucketEntity.offset);
        ImageLoader.getLoader().loadBitmap(holder.ivShow, mediaInfoEntity,
                ImageLoader.SizeType.MICRO, false);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public interface BucketClickListener {
        void onClick(int pos);
    }

    /**
     * Finds each child view by resource name once per inflated row, so binding only touches the
     * cached references.
     */
    public static class BucketViewHolder extends RecyclerView.ViewHolder {
        TagImageView ivShow;
        TextView tvBucketName;
        TextView tvBucketSize;
        ImageView ivSelected;
        View vBg;

        public BucketViewHolder(View itemView) {
            super(itemView);
            ivShow = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "iv_us_pic_lib_bucket"));
            tvBucketName = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "tv_us_pic_lib_bucket_name"));
            tvBucketSize = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "tv_us_pic_lib_bucket_count"));
            ivSelected = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "iv_us_pic_lib_bucket_sel"));
            vBg = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "v_pic_lib_bucket_bg"));
        }
    }
}
