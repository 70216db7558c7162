/*
 * Callback that keeps the TaskCompletionSource it was built with and, when zzb receives a Status
 * and optional Bundle, passes all three to zzab.access$6500.
 */
package com.google.android.gms.internal.auth;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

final class zzy extends zzj {
    final TaskCompletionSource zza;

    zzy(zzab outer, TaskCompletionSource taskCompletionSource) {
        this.zza = taskCompletionSource;
    }

    @Override
    public final void zzb(Status status, @Nullable Bundle bundle) {
        zzab.access$6500(status, bundle, this.zza);
    }
}
