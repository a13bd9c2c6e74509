/*
 * Parcel form of AppInfo.ParcelableModel: three final fields, value equality over them, and a
 * CREATOR that reads a parcel back in the order writeToParcel wrote it. fromAppModel builds one,
 * and toAppModel turns it back into an AppInfo.
 */
package com.getkeepsafe.applock.ui.main.model;

import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Package-private; other code reaches it through AppInfo.ParcelableModel and this CREATOR.
 */
final class AutoParcel_AppInfo_ParcelableModel extends AppInfo.ParcelableModel {

  private final ResolveInfo info;
  private final boolean monitored;
  private final String label;

  /**
   * Null info or label is rejected here, so equals and hashCode can dereference both without
   * checks.
   */
  AutoParcel_AppInfo_ParcelableModel(
      ResolveInfo info,
      boolean monitored,
      String label) {
    if (info == null) {
      throw new NullPointerException("Null info");
    } else {
      this.info = info;
    }
    this.monitored = monitored;
    if (label == null) {
      throw new NullPointerException("Null label");
    } else {
      this.label = label;
    }
  }

  @Override
  public ResolveInfo getInfo() {
    return this.info;
  }

  @Override
  public boolean isMonitored() {
    return this.monitored;
  }

  @Override
  public String getLabel() {
    return this.label;
  }

  @Override
  public String toString() {
    return "ParcelableModel{"
        + "info=" + info + ", "
        + "isMonitored=" + monitored + ", "
        + "label=" + label
        + "}";
  }

  /**
   * Equal to any ParcelableModel with the same info, flag and label, read through its getters.
   */
  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AppInfo.ParcelableModel) {
      AppInfo.ParcelableModel that = (AppInfo.ParcelableModel) o;
      return (this.info.equals(that.getInfo()))
           && (this.monitored == that.isMonitored())
           && (this.label.equals(that.getLabel()));
    }
    return false;
  }

  /**
   * Uses the same three fields as equals, so equal models hash alike.
   */
  @Override
  public int hashCode() {
    // Each field is mixed by multiplying by 1000003 and then XOR-ing. The boolean adds 1231 or
    // 1237, the same constants Boolean.hashCode uses.
    int h = 1;
    h *= 1000003;
    h ^= info.hashCode();
    h *= 1000003;
    h ^= monitored ? 1231 : 1237;
    h *= 1000003;
    h ^= label.hashCode();
    return h;
  }

  /**
   * Passed to readValue so that the ResolveInfo class can be found when the parcel is read.
   */
  @SuppressWarnings("rawtypes")
  private final static ClassLoader classLoader =
      AutoParcel_AppInfo_ParcelableModel.class.getClassLoader();

  /**
   * Android looks up this static field by name to rebuild instances; newArray only sizes an array
   * of the base type.
   */
  public static final Parcelable.Creator<AppInfo.ParcelableModel> CREATOR =
      new Parcelable.Creator<AppInfo.ParcelableModel>() {
    @Override
    public AppInfo.ParcelableModel createFromParcel(Parcel in) {
        // Goes through the Parcel constructor, which delegates to the checked one, so a parcel
        // with a null info or label fails here with NullPointerException.
        return new AutoParcel_AppInfo_ParcelableModel(in);
    }
    @Override
    public AppInfo.ParcelableModel[] newArray(int size) {
        return new AppInfo.ParcelableModel[size];
    }
  };

  /**
   * Reads in the order writeToParcel writes: info, monitored, label. Changing one order without
   * the other breaks restore. A null Boolean here would throw on unboxing.
   */
  @SuppressWarnings("unchecked")
  AutoParcel_AppInfo_ParcelableModel(Parcel in) {
    this(
        (ResolveInfo) in.readValue(classLoader),
        (Boolean) in.readValue(classLoader),
        (String) in.readValue(classLoader));
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so the CONTENTS_FILE_DESCRIPTOR bit stays clear.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This order must match the Parcel constructor.
    dest.writeValue(this.info);
    // writeValue tags the boxed Boolean with its type, which lets the constructor cast readValue's
    // result to Boolean.
    dest.writeValue(this.monitored);
    dest.writeValue(this.label);
  }

}
