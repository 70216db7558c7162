/*
 * Shows local media thumbnails in a RecyclerView on top of SelNumBaseAdapter's selection handling.
 * resetData swaps in an album's media list, optionally adds a camera tile in front, records the
 * album tag and redraws everything. onCreateViewHolder inflates each item at a fixed height and
 * remembers the view, so setShowHeight can later resize all of them. onBindViewHolder draws the
 * selection badge, the GIF or video marker and the thumbnail, preferring an edited version.
 * updateItem turns a selection state into a single-row change or an insert notification.
 */
package com.netease.ntunisdk.piclib.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.piclib.dataholder.EntityInfoWithAdapter;
import com.netease.ntunisdk.piclib.dataholder.MediaBucketEntity;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.SelectedHolder;
import com.netease.ntunisdk.piclib.loader.ImageLoader;
import com.netease.ntunisdk.piclib.utils.ResUtil;
import com.netease.ntunisdk.piclib.view.TagImageView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ShowLocalRecAdapter extends SelNumBaseAdapter<ShowLocalRecAdapter.BaseViewHolder> {
    protected int showHeight;
    /**
     * The layout is looked up by name at runtime through ResUtil.
     */
    private final String theLayout = "item_us_show";
    private int maxSize;
    private int videoMarkResId;
    private Fragment fragment;
    private boolean hasCamera;//首位是否显示拍照条目
    /**
     * Every inflated item view is added here and never removed, so setShowHeight can reach views
     * that are not currently attached as well.
     */
    private List<View> holderView = new LinkedList<>();
    private String currentDataTag;//区分本次数据和之前的数据的唯一标签
    private boolean singleJumpClip;//单选跳转到裁剪

    public ShowLocalRecAdapter(Fragment fragment, int showHeight, boolean hasCamera, int maxSize, SelectedHolder selectedHolder, Context context, boolean singleJumpClip) {
        super(new ArrayList<>(), selectedHolder, context);
        this.fragment = fragment;
        this.hasCamera = hasCamera;
        this.showHeight = showHeight;
        this.maxSize = maxSize;
        this.singleJumpClip = singleJumpClip;
        // Resolved once here through the fragment's context and reused for every video row.
        videoMarkResId = ResUtil.getDrawableId(fragment.getContext(), "png_us_picedit_video_mark");
    }

    /**
     * Appends under the adapter's lock without notifying RecyclerView; the caller must trigger a
     * refresh.
     */
    public synchronized void addAllData(List<MediaInfoEntity> dataList) {
        data.addAll(dataList);
    }

    /**
     * 用相册数据替换列表，hasCamera时在首位插入拍照条目，然后刷新列表
     *
     * @param mediaBucketEntity mediaBucketEntity
     */
    public void resetData(MediaBucketEntity mediaBucketEntity) {
        // A null album or media list leaves the current data and tag untouched.
        if (mediaBucketEntity == null || mediaBucketEntity.mediaList == null) {
            return;
        }
        data.clear();
        if (hasCamera) {
            // A non-zero resId is what marks this entry as the camera tile in onBindViewHolder,
            // and the time-based uri gives each reset a fresh placeholder.
            MediaInfoEntity entity = new MediaInfoEntity();
            entity.resId = ResUtil.getDrawableId(fragment.getContext(), "png_us_picedit_camera");
            entity.uri = Uri.parse("camera_" + System.currentTimeMillis());
            data.add(0, entity);
        }
        data.addAll(mediaBucketEntity.mediaList);
        // Changing the tag makes notifyItem ignore later changes that still carry the previous
        // album's tag.
        currentDataTag = mediaBucketEntity.tag;
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResUtil.getLayoutId(parent.getContext(), theLayout), parent, false);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Overrides whatever height the layout declares, so every tile is exactly showHeight tall.
        layoutParams.height = showHeight;
        view.setLayoutParams(layoutParams);
        holderView.add(view);
        BaseViewHolder holder = new BaseViewHolder(view);
        holder.vItemClick.setOnClickListener(e -> {
            // The position is read at click time because holders are recycled; NO_POSITION, seen
            // while a row is being removed or laid out, is ignored.
            int adapterPosition = holder.getAdapterPosition();
            if (onItemTouchListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                onItemTouchListener.onItemClick(data.get(adapterPosition), this, adapterPosition);
            }
        });
        holder.flSelectedClick.setOnClickListener(v -> {
            int adapterPosition = holder.getAdapterPosition();
            if (onItemTouchListener != null && adapterPosition != RecyclerView.NO_POSITION) {
                onItemTouchListener.onItemSelected(data.get(adapterPosition), this, adapterPosition);
            }
        });
        return holder;
    }

    public void setShowHeight(int showHeight) {
        // Skips the relayout of every stored view when the height has not changed.
        if (this.showHeight == showHeight) {
            return;
        }
        this.showHeight = showHeight;
        for (View view : holderView) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = this.showHeight;
            view.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // Super runs first, so selected entries reach selectedHolder before the badge is drawn
        // from entity.selectedIndex.
        super.onBindViewHolder(holder, position);
        MediaInfoEntity entity = data.get(position);
        // Recycled holders may carry markers from a previous row, so both start hidden and only
        // GIF or VIDEO show them again.
        holder.ivMediaType.setVisibility(View.INVISIBLE);
        holder.tvMediaTypeInfo.setVisibility(View.INVISIBLE);
        // Resource-backed entries, which here are only the camera tile from resetData, get no
        // selection control or type icon.
        if (entity.resId != 0) {
            //TODO 目前只能是拍照
            holder.flSelectedClick.setVisibility(View.GONE);
            holder.ivMediaType.setVisibility(View.GONE);
        } else {
            // In single-select-to-crop mode the tile click is the only action, so the separate
            // selection control is hidden.
            if (singleJumpClip) {
                //单选直接跳转编辑
                holder.flSelectedClick.setVisibility(View.GONE);
            } else {
                //需要多选,一个或者多个图片文件
                holder.flSelectedClick.setVisibility(View.VISIBLE);
            }
            // A non-zero selectedIndex means selected; the number is written only when maxSize >
            // 1, so single selection shows just the selected state.
            if (entity.selectedIndex != 0) {
                holder.vSelectedBg.setVisibility(View.VISIBLE);
                holder.tvSelectedIndex.setSelected(true);
                //选中序号
                if (maxSize > 1) {
                    holder.tvSelectedIndex.setText(String.valueOf(entity.selectedIndex));
                }
            } else {
                holder.vSelectedBg.setVisibility(View.INVISIBLE);
                holder.tvSelectedIndex.setSelected(false);
                if (maxSize > 1) {
                    holder.tvSelectedIndex.setText("");
                }
            }
            //设置左下角的类型
            switch (entity.mediaType) {
                case GIF:
                    holder.tvMediaTypeInfo.setVisibility(View.VISIBLE);
                    holder.tvMediaTypeInfo.setText("GIF");
                    break;
                case VIDEO:
                    //视频
                    holder.ivMediaType.setImageResource(videoMarkResId);
                    holder.ivMediaType.setVisibility(View.VISIBLE);
                    holder.tvMediaTypeInfo.setVisibility(View.VISIBLE);
                    // A video of 500 ms becomes 0 seconds, is raised to 1 by format, and shows as
                    // 00:01.
                    holder.tvMediaTypeInfo.setText(format(entity.duration));
                    break;
                default:
                    break;
            }
        }
        //有编辑后的图片时优先显示
        if (entity.editedEntity != null) {
            // An edited copy of the entity is shown in place of the original when one exists.
            ImageLoader.getLoader().loadBitmap(holder.ivShowImage, entity.editedEntity, ImageLoader.SizeType.MICRO, false);
        } else {
            ImageLoader.getLoader().loadBitmap(holder.ivShowImage, entity, ImageLoader.SizeType.MICRO, false);
        }
    }

    @Override
    public String getCurrentDataTag() {
        return currentDataTag;
    }

    @Override
    public void updateItem(EntityInfoWithAdapter entityInfo) {
        // UPDATE and REMOVE redraw only the resolved row, and a position of -1 from notifyItem is
        // skipped.
        if (entityInfo.state == SelectedHolder.SelectedEntityState.UPDATE || entityInfo.state == SelectedHolder.SelectedEntityState.REMOVE) {
            if (entityInfo.adapterPosition >= 0) {
                notifyItemChanged(entityInfo.adapterPosition);
            }
        } else if (entityInfo.state == SelectedHolder.SelectedEntityState.ADD) {
            // New selections are announced as an insert at the first media slot: 1 when the camera
            // tile occupies 0, otherwise 0.
            notifyItemInserted(hasCamera ? 1 : 0);
        }
    }

    private String format(long duration) {
        // Integer division truncates milliseconds, and a result of 0 is raised to 1, so no video
        // is labelled 00:00.
        long totalSeconds = duration / 1000;
        long elapsedSeconds = totalSeconds == 0 ? totalSeconds + 1 : totalSeconds;
        return DateUtils.formatElapsedTime(elapsedSeconds);
    }

    /**
     * Child views are found by resource name through ResUtil, and the fields are package-private
     * for binding.
     */
    static public class BaseViewHolder extends RecyclerView.ViewHolder {
        TagImageView ivShowImage;
        TextView tvSelectedIndex;
        ImageView ivMediaType;
        FrameLayout flSelectedClick;
        View vSelectedBg, vItemClick;
        TextView tvMediaTypeInfo;

        public BaseViewHolder(View view) {
            super(view);
            ivShowImage = view.findViewById(ResUtil.getIdId(view.getContext(), "iv_us_pic_lib_show_image"));
            tvSelectedIndex = view.findViewById(ResUtil.getIdId(view.getContext(), "tv_us_pic_lib_media_selected_index"));
            ivMediaType = view.findViewById(ResUtil.getIdId(view.getContext(), "iv_us_pic_lib_media_type"));
            flSelectedClick = view.findViewById(ResUtil.getIdId(view.getContext(), "fl_us_pic_lib_media_selected_click"));
            vSelectedBg = view.findViewById(ResUtil.getIdId(view.getContext(), "v_us_pic_lib_media_sel_state"));
            tvMediaTypeInfo = view.findViewById(ResUtil.getIdId(view.getContext(), "tv_us_pic_lib_media_type_info"));
            vItemClick = view.findViewById(ResUtil.getIdId(view.getContext(), "v_us_pic_lib_click"));
        }
    }
}
