/*
 * Keeps the ordered selection and publishes it as LiveData. Each selected entity gets a 1-based
 * selectedIndex from its place in selectedList. map records every adapter showing that entity, so
 * those adapters are told when its number changes or it is dropped. addEntity and removeEntity
 * change the lists, call refreshIndex to renumber and notify, then postValue the same selectedList
 * instance.
 */
package com.netease.ntunisdk.piclib.dataholder;

import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.lifecycle.LiveData;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.piclib.adapter.SelNumBaseAdapter;
import com.netease.ntunisdk.piclib.utils.ResUtil;

import java.util.Iterator;
import java.util.LinkedList;

public class SelectedHolder extends LiveData<LinkedList<MediaInfoEntity>> {
    private static final String TAG = "SelectedHolder";

    public final LinkedList<MediaInfoEntity> selectedList = new LinkedList<>();
    public final LinkedList<MediaInfoEntity> removedList = new LinkedList<>();
    private final ArrayMap<MediaInfoEntity, LinkedList<EntityInfoWithAdapter>> map = new ArrayMap<>();

    /**
     * Stays 0 until setMaxSize is called; while it is 0, addEntity applies no count limit.
     */
    private int maxSize;

    public void setMaxSize(int maxNum) {
        maxSize = maxNum;
    }

    public ArrayMap<MediaInfoEntity, LinkedList<EntityInfoWithAdapter>> getMap() {
        return map;
    }

    // 遍历更新selectedList，removedList 内部状态，同时遍历更新状态下的orderIndex，移除之涉及的adapter
    public void refreshIndex() {
        UniSdkUtils.d(TAG, "refreshIndex");
        // Removed entities are handled first: each index is reset to 0, its map entry is dropped,
        // and every record is marked REMOVE before live adapters are notified.
        if (removedList.size() > 0) {
            for (MediaInfoEntity item : removedList) {
                item.selectedIndex = 0;
                LinkedList<EntityInfoWithAdapter> refList = map.remove(item);
                if (refList != null) {
                    for (EntityInfoWithAdapter infoWithAdapterRef : refList) {
                        infoWithAdapterRef.state = SelectedEntityState.REMOVE;
                        if (infoWithAdapterRef.adapterRef.get() != null) {
                            infoWithAdapterRef.adapterRef.get().notifyAdapter(infoWithAdapterRef);
                        }
                    }
                }
            }
            removedList.clear();
        }

        // Renumbers from 1 in list order and notifies only when a number changes. Example: with
        // A=1, B=2, C=3 and B removed, A stays silent, while C becomes 2 and its adapters are
        // notified.
        int getIndex = 0;
        Iterator<MediaInfoEntity> iterator = selectedList.iterator();
        while (iterator.hasNext()) {
            MediaInfoEntity itemEntity = iterator.next();
            LinkedList<EntityInfoWithAdapter> rLinkedList = map.get(itemEntity);
            if (rLinkedList != null) {
                getIndex++;
                if (getIndex != itemEntity.selectedIndex) {
                    itemEntity.selectedIndex = getIndex;
                    for (Iterator<EntityInfoWithAdapter> rIterator = rLinkedList.iterator(); rIterator.hasNext(); ) {
                        EntityInfoWithAdapter refItem = rIterator.next();
                        if (refItem.adapterRef.get() != null) {
                            refItem.adapterRef.get().notifyAdapter(refItem);
                        } else {
                            // Records whose adapter was collected are pruned only here, during a
                            // renumber.
                            rIterator.remove();
                        }
                    }
                }
            } else {
                // A selected entity with no adapter records leaves the selection with index 0.
                map.remove(itemEntity);
                itemEntity.selectedIndex = 0;
                iterator.remove();
            }
        }
    }

    /**
     * Registers or refreshes one adapter record without touching selectedList. A record matching
     * both tag and adapter gets the new position; otherwise an UPDATE record is added.
     */
    public void updateSelectedIndex(SelNumBaseAdapter<?> adapter, MediaInfoEntity data, int position, String tag) {
        boolean addFlag = true;
        LinkedList<EntityInfoWithAdapter> linkedList = map.get(data);
        if (linkedList != null) {
            for (EntityInfoWithAdapter entityInfoWithAdapterItem : linkedList) {
                if (entityInfoWithAdapterItem.dataTag.equals(tag) && adapter == entityInfoWithAdapterItem.adapterRef.get()) {
                    addFlag = false;
                    entityInfoWithAdapterItem.adapterPosition = position;
                    entityInfoWithAdapterItem.dataTag = tag;
                }
            }
            if (addFlag) {
                linkedList.add(new EntityInfoWithAdapter(data, adapter, position, tag, SelectedEntityState.UPDATE));
            }
        } else {
            linkedList = new LinkedList<>();
            linkedList.add(new EntityInfoWithAdapter(data, adapter, position, tag, SelectedEntityState.UPDATE));
            map.put(data, linkedList);
        }
    }

    public void addEntity(MediaInfoEntity data, SelNumBaseAdapter<?> adapter, int position, String tag, SelectedEntityState state) {
        UniSdkUtils.d(TAG, "addEntity");
        // Rejects the add when it would exceed maxSize and shows a toast with the limit. With
        // maxSize 9 and 9 selected, 10 > 9 rejects; maxSize 1 skips this check.
        if (selectedList.size() + 1 > maxSize && maxSize > 1) {
            if (adapter.contextRef.get() != null) {
                Toast.makeText(adapter.contextRef.get(), String.format(ResUtil.getString(adapter.contextRef.get(), "picedit_select_num_limit_tips"), maxSize), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // 兼容单选
        if (maxSize == 1 && selectedList.size() == 1) {
            removedList.addAll(selectedList);
            selectedList.clear();
        }

        addAdapter(data, adapter, position, tag, state, true);

        // Renumbers before posting, so observers see final numbers and removed entries already
        // reset.
        refreshIndex();
        postValue(selectedList);
    }

    public void removeEntity(MediaInfoEntity data) {
        LinkedList<EntityInfoWithAdapter> linkedList = map.get(data);
        // Entities with no adapter records are ignored.
        if (linkedList == null) {
            return;
        }
        selectedList.remove(data);
        removedList.add(data);
        refreshIndex();
        postValue(selectedList);
    }

    /**
     * Unlike updateSelectedIndex, this always appends a new record, even for an adapter and tag
     * already present. It neither renumbers nor posts.
     */
    public void addAdapter(MediaInfoEntity data, SelNumBaseAdapter<?> adapter, int position, String tag, SelectedEntityState state, boolean update) {
        UniSdkUtils.d(TAG, "addAdapter");
        if (update && !selectedList.contains(data)) {
            selectedList.add(data);
        }
        LinkedList<EntityInfoWithAdapter> linkedList = map.get(data);
        if (linkedList == null) {
            linkedList = new LinkedList<>();
            map.put(data, linkedList);
        }
        linkedList.add(new EntityInfoWithAdapter(data, adapter, position, tag, state));
    }

    /**
     * refreshIndex sets REMOVE and updateSelectedIndex uses UPDATE; the add methods take whatever
     * state the caller passes.
     */
    public enum SelectedEntityState {
        UPDATE, ADD, REMOVE
    }
}
