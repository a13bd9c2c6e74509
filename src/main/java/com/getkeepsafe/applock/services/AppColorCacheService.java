/*
 * Computes and caches a color for app icons on a background worker thread. Callers use one of two
 * static starters: one puts a single package name in the intent, the other a parcelable list of
 * ResolveInfo. onHandleIntent uses the list when it is present and the package name otherwise.
 * Each path skips apps whose cached color is already nonzero. It then loads the icon through the
 * PackageManager and, for bitmap icons, stores the value obtained from the bitmap through g with
 * AccountUtils.setAppColor.
 */
package com.getkeepsafe.applock.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.c.g;

import com.getkeepsafe.applock.log.Logger;
import com.getkeepsafe.applock.prefs.AccountUtils;

import java.util.List;

public class AppColorCacheService extends IntentService {
    private static final String PARAM_PACKAGE_NAME
        = "com.getkeepsafe.applock.services.extra.PARAM_PACKAGE_NAME";
    private static final String PARAM_RESOLVE_INFO
        = "com.getkeepsafe.applock.services.extra.PARAM_RESOLVE_INFO";

    public static void startForPackage(Context context, String packageName) {
        Intent cacheService = new Intent(context, AppColorCacheService.class);
        cacheService.putExtra(AppColorCacheService.PARAM_PACKAGE_NAME, packageName);
        context.startService(cacheService);
    }

    public static void startForResolveInfos(Context context, List<ResolveInfo> infos) {
        Intent cacheService = new Intent(context, AppColorCacheService.class);
        cacheService.putExtra(PARAM_RESOLVE_INFO, AppColorCacheService$Arguments.create(infos));
        context.startService(cacheService);
    }

    /**
     * Fetched in onCreate; onHandleIntent fetches it again if it is still null when an intent
     * arrives.
     */
    private PackageManager packageManager;

    public AppColorCacheService() {
        super("AppColorCacheService");
    }

    @Override public void onCreate() {
        super.onCreate();
        packageManager = getPackageManager();
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        if (packageManager == null) {
            packageManager = getPackageManager();
        }

        // A list argument takes precedence; the package-name extra is read only when no list was
        // sent, and an intent with neither does nothing.
        AppColorCacheService$Arguments arguments = intent.getParcelableExtra(PARAM_RESOLVE_INFO);
        if (arguments != null) {
            cacheResolveInfos(arguments.getResolveInfos());
        } else {
            String packageName = intent.getStringExtra(PARAM_PACKAGE_NAME);
            if (packageName != null) {
                cachePackage(packageName);
            }
        }
    }

    private void cacheResolveInfos(List<ResolveInfo> infos) {
        for (ResolveInfo info : infos) {
            cacheResolveInfo(info);
        }
    }

    private void cacheResolveInfo(ResolveInfo info) {
        if (info == null) return;

        int color = AccountUtils.getAppColor(this, info.activityInfo.packageName);
        // Zero means no color is cached yet; any nonzero value skips loading the icon.
        if (color != 0) return;

        // Any failure for one entry is logged and swallowed, so the loop in cacheResolveInfos goes
        // on with the remaining entries.
        try {
            Drawable icon = info.loadIcon(packageManager);
            cacheColor(info.activityInfo.packageName, icon);
        } catch (Exception e) {
            Logger.error("AppColorCacheService", "error loading package icon", e);
        }
    }

    private void cachePackage(String packageName) {
        if (packageName == null) return;

        int color = AccountUtils.getAppColor(this, packageName);
        if (color != 0) return;

        try {
            // An unknown or uninstalled package throws NameNotFoundException, which is ignored and
            // leaves no color stored.
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            Drawable icon = info.loadIcon(packageManager);
            cacheColor(packageName, icon);
        } catch (PackageManager.NameNotFoundException e) {
            // Pass
        }
    }

    private void cacheColor(String packageName, Drawable icon) {
        // Other Drawable types store nothing, so the cached value stays 0 and the app is processed
        // again on the next request.
        if (icon instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
            android.support.v7.c.e_2 palette = new g(bitmap).a();

            // When a() returns null nothing is stored, which also leaves the app to be retried
            // later.
            if (palette.a() != null) {
                AccountUtils.setAppColor(this, packageName, palette.a().a());
            }
        }
    }
}
