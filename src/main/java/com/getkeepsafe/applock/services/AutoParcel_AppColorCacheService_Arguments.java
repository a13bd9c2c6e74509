/*
 * Immutable holder for the Arguments value type, wrapping a ResolveInfo list that is never null,
 * with value equality over that list. writeToParcel writes the list with Parcel.writeValue.
 * CREATOR rebuilds the object through the private Parcel constructor, which reads the list back
 * with readValue and this class's loader and then runs the same null check as the public
 * constructor.
 */
package com.getkeepsafe.applock.services;

import android.content.pm.ResolveInfo;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

final class AutoParcel_AppColorCacheService_Arguments extends AppColorCacheService$Arguments {
  /**
   * Passed to readValue so that parcelable elements of the list can be resolved when the object is
   * read back.
   */
  private static final ClassLoader CL = AutoParcel_AppColorCacheService_Arguments.class.getClassLoader();

  private final List<ResolveInfo> resolveInfos;

  AutoParcel_AppColorCacheService_Arguments(List<ResolveInfo> resolveInfos) {
    // Both construction paths go through this check, so getResolveInfos never returns null.
    if (resolveInfos == null) {
      throw new NullPointerException("Null resolveInfos");
    }
    this.resolveInfos = resolveInfos;
  }

  @Override
  List<ResolveInfo> getResolveInfos() {
    return resolveInfos;
  }

  @Override
  public String toString() {
    return "Arguments{"
         + "resolveInfos=" + resolveInfos
         + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    } else if (o instanceof AppColorCacheService$Arguments) {
      AppColorCacheService$Arguments that = (AppColorCacheService$Arguments) o;
      return (this.resolveInfos.equals(that.getResolveInfos()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h = 1;
    // Starting from h = 1, the multiply gives 1000003, which is then XORed with the list's own
    // hash.
    h *= 1000003;
    h ^= this.resolveInfos.hashCode();
    return h;
  }

  public static final Parcelable.Creator<AppColorCacheService$Arguments> CREATOR
      = new Parcelable.Creator<AppColorCacheService$Arguments>() {
    public AppColorCacheService$Arguments createFromParcel(Parcel in) {
      return new AutoParcel_AppColorCacheService_Arguments(in);
    }

    public AppColorCacheService$Arguments[] newArray(int size) {
      return new AppColorCacheService$Arguments[size];
    }
  };

  private AutoParcel_AppColorCacheService_Arguments(Parcel in) {
    this((List<ResolveInfo>) in.readValue(CL));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeValue(resolveInfos);
  }

}
