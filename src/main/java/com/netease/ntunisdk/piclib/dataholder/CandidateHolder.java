/*
 * Tracks candidate media entities and the adapters that show each one, so that a refresh can ask
 * those adapters to redraw. addEntity puts an entity in candidateList once and registers each
 * adapter once for that entity. refresh walks candidateList and, for each entity, notifies every
 * registered adapter that has not been collected. MediaInfoEntity does not override equals or
 * hashCode, so entities act as keys by object identity.
 */
package com.netease.ntunisdk.piclib.dataholder;

import androidx.collection.ArrayMap;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.piclib.adapter.SelNumBaseAdapter;

import java.util.LinkedList;
import java.util.List;

public class CandidateHolder {
    private static final String TAG = "CandidateHolder";

    List<MediaInfoEntity> candidateList = new LinkedList<>();
    /**
     * Holds one record per adapter for each entity; adapters are held weakly, so a collected
     * adapter is skipped.
     */
    ArrayMap<MediaInfoEntity, LinkedList<EntityInfoWithAdapter>> map = new ArrayMap<>();

    public void refreshEntity(MediaInfoEntity entity) {
        if (needRefresh(entity)) {
            LinkedList<EntityInfoWithAdapter> linkedList = map.get(entity);
            if (linkedList != null && linkedList.size() > 0) {
                for (EntityInfoWithAdapter entityInfoWithAdapterItem : linkedList) {
                    if (entityInfoWithAdapterItem.adapterRef.get() != null) {
                        entityInfoWithAdapterItem.adapterRef.get().notifyAdapter(entityInfoWithAdapterItem);
                    }
                }
            }
        }
    }

    public void refresh() {
        for (MediaInfoEntity entity : candidateList) {
            refreshEntity(entity);
        }
    }

    /**
     * Every entity passes this check, so refreshEntity always notifies.
     */
    public boolean needRefresh(MediaInfoEntity entity) {

        return true;
    }

    public void addEntity(MediaInfoEntity entity, SelNumBaseAdapter<?> adapter, int adapterPosition, String tag) {
        UniSdkUtils.d(TAG, "addEntity");
        if (!candidateList.contains(entity)) {
            candidateList.add(entity);
        }

        boolean needAdd = true;
        LinkedList<EntityInfoWithAdapter> linkedList = map.get(entity);
        if (linkedList != null) {
            for (EntityInfoWithAdapter entityInfoWithAdapterItem : linkedList) {
                // Duplicates are judged by adapter alone, so a second call from the same adapter
                // keeps the first position and tag.
                if (adapter == entityInfoWithAdapterItem.adapterRef.get()) {
                    needAdd = false;
                    break;
                }
            }
        } else {
            linkedList = new LinkedList<>();
            map.put(entity, linkedList);
        }
        if (needAdd) {
            linkedList.add(new EntityInfoWithAdapter(entity, adapter, adapterPosition, tag, SelectedHolder.SelectedEntityState.UPDATE));
        }
    }
}
