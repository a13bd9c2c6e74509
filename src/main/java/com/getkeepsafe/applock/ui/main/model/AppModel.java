package com.getkeepsafe.applock.ui.main.model;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;

import com.getkeepsafe.applock.logging.Logger;

import java.text.Collator;

/**
 * Ordering is by label under the default-locale Collator, so lists sort by locale text rules
 * rather than raw char order. The cast means comparing with a non-AppModel throws
 * ClassCastException.
 */
public class AppModel implements Comparable {
  @Override public int compareTo(Object o) {
    return compareLabels((AppModel) o);
  }

  public final ResolveInfo info;
  public boolean monitored;
  public final String label;

  private final Collator collator = Collator.getInstance();

  public AppModel(ResolveInfo info, boolean monitored, PackageManager manager) {
    this.info = info;
    this.monitored = monitored;
    this.label = loadLabel(manager);
  }

  public AppModel(ResolveInfo info, boolean monitored, String label) {
    this.info = info;
    this.monitored = monitored;
    this.label = label;
  }

  public String getPackageName() {
    return info.activityInfo.packageName;
  }

  /**
   * Returns null when the icon load throws, so callers must handle a missing drawable.
   */
  public Drawable loadIcon(PackageManager manager) {
    try {
      return info.loadIcon(manager);
    } catch (Exception e) {
      Logger.error("AppModel", "couldn't load icon", e);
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
  public int compareLabels(AppModel other) {
    return collator.compare(this.label, other.label);
  }

  @Override
  public String toString() {
    // Keeps only the low 24 bits of the identity hash, e.g. 0x12ABCDEF prints as abcdef.
    return String.format("<AppModel@%x label='%s', isMonitored=%s, packageName=%s>",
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
    public static ParcelableModel fromAppModel(AppModel appModel) {
      return new AutoParcel_AppModel_ParcelableModel(appModel.info, appModel.monitored, appModel.label);
    }

    public AppModel toAppModel() {
      return new AppModel(this.getInfo(), this.isMonitored(), this.getLabel());
    }
  }
}
