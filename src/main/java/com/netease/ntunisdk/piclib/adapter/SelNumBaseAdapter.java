/*
 * Provides a base RecyclerView adapter over a list of MediaInfoEntity that keeps each row's
 * selection badge in step with SelectedHolder. Selection changes arrive as EntityInfoWithAdapter
 * objects through notifyAdapter. They are applied at once, or queued in cache while refreshable is
 * false. notifyItem drops changes whose dataTag differs from the subclass's current tag,
 * re-resolves the entity's row, hands it to updateItem, and then downgrades ADD to UPDATE. Binding
 * a selected row calls back into selectedHolder, so the holder and adapter talk in both
 * directions.
 */
package com.netease.ntunisdk.piclib.adapter;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.piclib.dataholder.EntityInfoWithAdapter;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.SelectedHolder;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/**
 * 主要功能：
 * 1、供主Adapter和横滑Adapter继承，便于统一管理；
 * 2、根据{@link SelectedHolder.SelectedEntityState} 刷新条目UI
 * 3、刷新时，更新{@link EntityInfoWithAdapter#adapterPosition}
 *
 * @param <T> 任意
 */
public abstract class SelNumBaseAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
    private static final String TAG = "SelNumBaseAdapter";

    protected List<MediaInfoEntity> data;
    /**
     * Holds changes that arrive while refreshable is false; this class only appends to and clears
     * it, and never replays it.
     */
    public final List<EntityInfoWithAdapter> cache = new LinkedList<>();
    /**
     * A weak reference, so the adapter does not keep the Context alive on its own.
     */
    public WeakReference<Context> contextRef;
    public OnItemTouchListener onItemTouchListener;
    /**
     * When false, notifyAdapter queues changes in cache instead of refreshing rows.
     */
    public boolean refreshable = true;
    public SelectedHolder selectedHolder;

    public SelNumBaseAdapter(List<MediaInfoEntity> dataList, SelectedHolder selectedHolder, Context context) {
        this.data = dataList;
        this.selectedHolder = selectedHolder;
        this.contextRef = new WeakReference<>(context);
    }

    public void setOnItemTouchListener(OnItemTouchListener onItemTouchListener) {
        this.onItemTouchListener = onItemTouchListener;
    }

    public List<MediaInfoEntity> getData() {
        return data;
    }

    /**
     * 添加数据完毕，更新选中序号
     *
     * @param entityInfo entityInfo
     */
    public void notifyAdapter(EntityInfoWithAdapter entityInfo) {
        UniSdkUtils.d(TAG, "notifyAdapter");
        if (refreshable) {
            notifyItem(entityInfo);
        } else {
            cache.add(entityInfo);
        }
    }

    public void clearCache() {
        cache.clear();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * 该方法只处理单个条目，如选中或者取消
     *
     * @param entityInfo entityInfo
     */
    public void notifyItem(EntityInfoWithAdapter entityInfo) {
        UniSdkUtils.d(TAG, "notifyItem");
        //如果这里的标识不一样，直接不刷新选中序号
        if (!entityInfo.dataTag.equals(getCurrentDataTag())) {
            return;
        }
        //如果mediaInfoEntity处于对应的位置，直接刷新视图（角落的序号）
        int oriAdapterPosition = entityInfo.adapterPosition;
        // A stored position is reused only if it is in range and holds the same object, compared
        // by reference; for example, if the entity was stored at 5 but the list shifted it to 6,
        // data.get(5) differs and indexOf finds 6.
        if (oriAdapterPosition < 0 || oriAdapterPosition >= data.size() || data.get(oriAdapterPosition) != entityInfo.entity) {
            //位置不对应时，重新查找条目在当前数据中的位置
            int lastShowPosition = data.indexOf(entityInfo.entity);
            entityInfo.adapterPosition = lastShowPosition;
        }

        updateItem(entityInfo);//更新单个条目
        // An ADD is acted on only once, and later refreshes of the same entry are handled as
        // UPDATE.
        if (entityInfo.state == SelectedHolder.SelectedEntityState.ADD) {
            entityInfo.state = SelectedHolder.SelectedEntityState.UPDATE;
        }
    }

    @Override
    public void onBindViewHolder(T holder, int position) {
        //设置selectedIndex
        if (data.get(position).selectedIndex > 0) {
            //在当前Position刷新UI
            selectedHolder.updateSelectedIndex(this, data.get(position), position, getCurrentDataTag());
        }
    }

    /**
     * 刷新单个条目
     */
    public abstract void updateItem(EntityInfoWithAdapter entityInfo);

    /**
     * 获取数据标签
     */
    public abstract String getCurrentDataTag();

    /**
     * Receives row taps: onItemClick for the whole tile and onItemSelected for the selection
     * control.
     */
    public interface OnItemTouchListener {
        void onItemClick(MediaInfoEntity entity, SelNumBaseAdapter<?> adapter, int position);

        void onItemSelected(MediaInfoEntity entity, SelNumBaseAdapter<?> adapter, int position);
    }
}
