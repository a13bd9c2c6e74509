/*
 * Holds the mode and package name passed to the master password screen as an immutable value with
 * value-based equality and Parcelable support. writeToParcel writes mode and then packageName with
 * writeValue, and the Parcel constructor reads them back in that same order, so the two must
 * change together.
 */
package com.getkeepsafe.applock.ui.signup;

import android.os.Parcel;
import android.os.Parcelable;

final class AutoParcel_MasterPasswordActivity_Arguments extends MasterPasswordActivity.Arguments {

  private final int mode;
  private final String packageName;

  AutoParcel_MasterPasswordActivity_Arguments(
      int mode,
      String packageName) {
    this.mode = mode;
    this.packageName = packageName;
  }

  @Override
  int getMode() {
    return this.mode;
  }

  @Override
  String getPackageName() {
    return this.packageName;
  }

  @Override
  public String toString() {
    return "Arguments{"
        + "mode=" + mode + ", "
        + "packageName=" + packageName
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof MasterPasswordActivity.Arguments) {
      MasterPasswordActivity.Arguments that = (MasterPasswordActivity.Arguments) o;
      // Compares against any Arguments implementation through its getters. A null packageName
      // matches only another null.
      return (this.mode == that.getMode())
           && ((this.packageName == null) ? (that.getPackageName() == null) : this.packageName.equals(that.getPackageName()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The int arithmetic is allowed to wrap. For mode 2 and a null package: 1 × 1000003 = 1000003,
    // XOR 2 = 1000001, × 1000003 wraps to -723379965, and XOR 0 leaves it unchanged.
    int h = 1;
    h *= 1000003;
    h ^= mode;
    h *= 1000003;
    h ^= (packageName == null) ? 0 : packageName.hashCode();
    return h;
  }

  @SuppressWarnings("rawtypes")
  private final static ClassLoader classLoader =
      AutoParcel_MasterPasswordActivity_Arguments.class.getClassLoader();

  public static final Parcelable.Creator<MasterPasswordActivity.Arguments> CREATOR =
      new Parcelable.Creator<MasterPasswordActivity.Arguments>() {
    @Override
    public MasterPasswordActivity.Arguments createFromParcel(Parcel in) {
        return new AutoParcel_MasterPasswordActivity_Arguments(in);
    }
    @Override
    public MasterPasswordActivity.Arguments[] newArray(int size) {
        return new MasterPasswordActivity.Arguments[size];
    }
  };

  @SuppressWarnings("unchecked")
  AutoParcel_MasterPasswordActivity_Arguments(Parcel in) {
    // The cast to Integer is unboxed into the int parameter of the main constructor.
    this(
        (Integer) in.readValue(classLoader),
        (String) in.readValue(classLoader));
  }

  @Override
  public int describeContents() {
    // Neither field is a file descriptor, so no special content flags are reported.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // writeValue boxes mode as an Integer, and that is what the Parcel constructor casts it back
    // to.
    dest.writeValue(this.mode);
    dest.writeValue(this.packageName);
  }
}
