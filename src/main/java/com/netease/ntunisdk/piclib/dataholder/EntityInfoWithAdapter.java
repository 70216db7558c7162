/*
 * Links an entity to the adapter, position and tag it appears under, plus a state; holders pass
 * this record to notifyAdapter. The adapter is held weakly, so a record never keeps it alive, and
 * get() returns null once it is collected.
 */
package com.netease.ntunisdk.piclib.dataholder;

import com.netease.ntunisdk.piclib.adapter.SelNumBaseAdapter;

import java.lang.ref.WeakReference;

public class EntityInfoWithAdapter {
    public MediaInfoEntity entity;
    public WeakReference<SelNumBaseAdapter<?>> adapterRef;
    public int adapterPosition;
    public String dataTag;
    public SelectedHolder.SelectedEntityState state;

    public EntityInfoWithAdapter(MediaInfoEntity entity, SelNumBaseAdapter<?> adapter, int adapterPosition, String dataTag, SelectedHolder.SelectedEntityState state) {
        this.entity = entity;
        this.adapterRef = new WeakReference<>(adapter);
        this.adapterPosition = adapterPosition;
        this.dataTag = dataTag;
        this.state = state;
    }
}
