/*
 * Pairs a launcher ResolveInfo with its lock flag and a label that is read once, either from the
 * PackageManager or handed in. Lists sort these through compareTo. ParcelableModel carries the
 * three values across a Parcel and builds an AppInfo again through the label constructor.
 */
package com.getkeepsafe.applock.ui.main.model;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;

import com.getkeepsafe.applock.logging.Logger;

import java.text.Collator;

/**
 * Ordering is by label under the default-locale Collator, so lists sort by locale text rules
 * rather than raw char order. The cast means comparing with a non-AppInfo throws
 * ClassCastException.
 */
public class AppInfo implements Comparable {
  @Override public int compareTo(Object o) {
    return compareLabels((AppInfo) o);
  }

  public final ResolveInfo info;
  /**
   * The only mutable field, and the value isLocked reports.
   */
  public boolean monitored;
  public final String label;

  /**
   * Created per instance with the default locale in effect at construction; compareLabels uses the
   * receiver's collator.
   */
  private final Collator collator = Collator.getInstance();

  public AppInfo(ResolveInfo info, boolean monitored, PackageManager manager) {
    this.info = info;
    this.monitored = monitored;
    this.label = loadLabel(manager);
  }

  /**
   * Keeps the label as given, without loading anything.
   */
  public AppInfo(ResolveInfo info, boolean monitored, String label) {
    this.info = info;
    this.monitored = monitored;
    this.label = label;
  }

  public boolean isLocked() {
    return monitored;
  }

  public String getPackageName() {
    // Needs info.activityInfo, which a resolve from queryIntentActivities carries.
    return info.activityInfo.packageName;
  }

  /**
   * Returns null when the icon load throws, so callers must handle a missing drawable.
   */
  public Drawable loadIcon(PackageManager manager) {
    try {
      return info.loadIcon(manager);
    } catch (Exception e) {
      Logger.error("AppInfo", "couldn't load icon", e);
    }
    return null;
  }

  /**
   * Falls back to the package name if the label load throws, so this constructor always sets a
   * label.
   */
  private String loadLabel(PackageManager manager) {
    try {
      return info.loadLabel(manager).toString();
    } catch (Exception e) {
      return info.activityInfo.packageName;
    }
  }
  /**
   * The sign follows Collator.compare: negative when this label sorts first.
   */
  public int compareLabels(AppInfo other) {
    return collator.compare(this.label, other.label);
  }

  @Override
  public String toString() {
    // Keeps only the low 24 bits of the identity hash, e.g. 0x12ABCDEF prints as abcdef.
    return String.format("<AppInfo@%x label='%s', isMonitored=%s, packageName=%s>",
        System.identityHashCode(this) & 0xFFFFFF,
        label,
        monitored,
        getPackageName());
  }

  public abstract static class ParcelableModel implements Parcelable {
    public abstract ResolveInfo getInfo();
    public abstract boolean isMonitored();
    public abstract String getLabel();

    /**
     * The parcel form rejects a null info or label with NullPointerException.
     */
    public static ParcelableModel fromAppModel(AppInfo appModel) {
      return new AutoParcel_AppInfo_ParcelableModel(appModel.info, appModel.monitored, appModel.label);
    }

    public AppInfo toAppModel() {
      // Uses the stored label, so no PackageManager is needed and the package-name fallback never
      // runs.
      return new AppInfo(this.getInfo(), this.isMonitored(), this.getLabel());
    }
  }
}
