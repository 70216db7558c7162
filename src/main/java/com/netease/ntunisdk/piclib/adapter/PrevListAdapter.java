/*
 * Shows the selected media items as micro thumbnails and highlights the one being previewed
 * through each entity's previewListSelected flag. data, context and onItemTouchListener are
 * inherited from SelNumBaseAdapter, which also receives the SelectedHolder, and its
 * onBindViewHolder runs first on every bind. Selection changes arrive through
 * updateItem(EntityInfoWithAdapter): a REMOVE drops a row by adapter position, and an ADD appends
 * the entity, highlights it and fires OnAddedListener. Tapping a thumbnail highlights that item
 * and then forwards it to the touch listener.
 */
package com.netease.ntunisdk.piclib.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.piclib.dataholder.EntityInfoWithAdapter;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.SelectedHolder;
import com.netease.ntunisdk.piclib.loader.ImageLoader;
import com.netease.ntunisdk.piclib.utils.ResUtil;
import com.netease.ntunisdk.piclib.view.TagImageView;

import java.util.LinkedList;
import java.util.List;

public class PrevListAdapter extends SelNumBaseAdapter<PrevListAdapter.ListViewHolder> {
    private final String theLayout = "item_us_preview_list_show";
    private Fragment fragment;
    private OnAddedListener onAddedListener;

    public PrevListAdapter(Fragment fragment, List<MediaInfoEntity> data, SelectedHolder selectedHolder, Context context) {
        super(data, selectedHolder, context);
        this.fragment = fragment;
    }

    /**
     * Makes entity the only highlighted item. It clears the flag on every other flagged row and
     * sets it on the row that holds this same object, comparing by reference rather than equals.
     * The cleared rows and the entity's row are collected first and redrawn after the loop. For
     * example, with A highlighted in [A, B, C] and entity C, rows 0 and 2 are notified. If entity
     * is not in the list, the call only clears the existing highlights.
     */
    public void updateItem(MediaInfoEntity entity) {
        if (getItemCount() == 0) {
            return;
        }
        List<Integer> notifyList = new LinkedList<>();
        for (int i = 0; i < getItemCount(); i++) {
            MediaInfoEntity mediaInfoEntity = data.get(i);
            if (mediaInfoEntity != entity && mediaInfoEntity.previewListSelected) {
                mediaInfoEntity.previewListSelected = false;
                notifyList.add(i);
            } else if (mediaInfoEntity == entity) {
                entity.previewListSelected = true;
                notifyList.add(i);
            }
        }
        for (Integer i : notifyList) {
            notifyItemChanged(i);
        }
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(
                ResUtil.getLayoutId(context, theLayout),
                parent, false);
        ListViewHolder holder = new ListViewHolder(view);
        holder.ivShow.setOnClickListener(view1 -> {
            int pos = holder.getAdapterPosition();
            // A holder that is not attached to a position reports NO_POSITION, and the tap is
            // dropped so data is never indexed with -1.
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            // The highlight is updated before the listener is called, so the listener already sees
            // the new previewListSelected state.
            updateItem(data.get(pos));
            if (onItemTouchListener != null) {
                onItemTouchListener.onItemClick(data.get(pos), PrevListAdapter.this, pos);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ListViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        MediaInfoEntity mediaInfoEntity = data.get(position);
        if (mediaInfoEntity.previewListSelected) {
            holder.vBg.setVisibility(View.VISIBLE);
        } else {
            holder.vBg.setVisibility(View.INVISIBLE);
        }

        // Shows the edited version's thumbnail when one exists, otherwise the original item.
        if (mediaInfoEntity.editedEntity != null) {
            ImageLoader.getLoader().loadBitmap(holder.ivShow, mediaInfoEntity.editedEntity,
                    ImageLoader.SizeType.MICRO, false);
        } else {
            ImageLoader.getLoader().loadBitmap(holder.ivShow, mediaInfoEntity,
                    ImageLoader.SizeType.MICRO, false);
        }
    }

    public void setOnAddedListener(OnAddedListener onAddedListener) {
        this.onAddedListener = onAddedListener;
    }

    /**
     * A negative adapterPosition on REMOVE leaves the list unchanged. A removal does not move the
     * highlight to another row.
     */
    @Override
    public void updateItem(EntityInfoWithAdapter entityInfo) {
        if (entityInfo.state == SelectedHolder.SelectedEntityState.REMOVE) {
            if (entityInfo.adapterPosition < 0) {
                return;
            }
            data.remove(entityInfo.adapterPosition);
            notifyItemRemoved(entityInfo.adapterPosition);
        } else if (entityInfo.state == SelectedHolder.SelectedEntityState.ADD) {
            // The entity is appended at the end, so the inserted index is the new count minus one;
            // for example, growing from 3 to 4 items inserts index 3. The new item then becomes
            // the highlighted one, before the added listener fires.
            data.add(entityInfo.entity);
            notifyItemInserted(getItemCount() - 1);
            updateItem(entityInfo.entity);
            if (onAddedListener != null) {
                onAddedListener.onAdded();
            }
        }
    }

    @Override
    public String getCurrentDataTag() {
        return "com.netease.ntunisdk.piclib.adapter.PrevListAdapter.pre_list_tag";
    }

    public static class ListViewHolder extends RecyclerView.ViewHolder {
        TagImageView ivShow;
        View vBg;

        public ListViewHolder(View itemView) {
            super(itemView);
            ivShow = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "iv_us_pic_lib_preview_list_show"));
            vBg = itemView.findViewById(ResUtil.getIdId(itemView.getContext(), "v_us_pic_lib_preview_list_bg"));
        }
    }

    public interface OnAddedListener {
        void onAdded();
    }
}
