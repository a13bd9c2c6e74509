/*
 * Parcelable payload that carries a list of ResolveInfo to AppColorCacheService; create returns
 * the concrete AutoParcel implementation.
 */
package com.getkeepsafe.applock.services;

import android.content.pm.ResolveInfo;
import android.os.Parcelable;

import java.util.List;

abstract class AppColorCacheService$Arguments implements Parcelable {
    public static AppColorCacheService$Arguments create(List<ResolveInfo> infos) {
        return new AutoParcel_AppColorCacheService_Arguments(infos);
    }

    abstract List<ResolveInfo> getResolveInfos();
}
