/*
 * Holds one key input record (three int codes and three strings) as a Parcelable, so it can be
 * flattened into an Android Parcel and rebuilt on the other side. writeToParcel and the Parcel
 * constructor must stay in step, and CREATOR lets the framework rebuild instances and arrays.
 */
package xbh.platform.aidl.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class KeyInfo implements Parcelable {
    public int keyCode;
    public int repeat;
    public int action;
    public String barcode;
    public String inputDeviceType;
    public String keyEvent;

    public KeyInfo() {
    }

    /**
     * Reads three ints and then three strings in exactly the order writeToParcel writes them;
     * reordering one side without the other shifts every later field.
     */
    public KeyInfo(Parcel in) {
        keyCode = in.readInt();
        repeat = in.readInt();
        action = in.readInt();
        barcode = in.readString();
        inputDeviceType = in.readString();
        keyEvent = in.readString();
    }

    /**
     * Parcelable unmarshalling finds this static field by name, so it must stay public, static and
     * called CREATOR.
     */
    public static final Creator<KeyInfo> CREATOR = new Creator<KeyInfo>() {
        @Override
        public final KeyInfo createFromParcel(Parcel in) {
            return new KeyInfo(in);
        }

        @Override
        public final KeyInfo[] newArray(int size) {
            return new KeyInfo[size];
        }
    };

    @Override
    public final int describeContents() {
        // Zero because none of the fields carries a file descriptor.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(keyCode);
        dest.writeInt(repeat);
        dest.writeInt(action);
        // Parcel string writes accept null, so a null field comes back as null when read.
        dest.writeString(barcode);
        dest.writeString(inputDeviceType);
        dest.writeString(keyEvent);
    }

    @Override
    public final String toString() {
        return "KeyInfo{" +
                "keyCode=" + keyCode +
                ", repeat=" + repeat +
                ", action=" + action +
                ", barcode='" + barcode + '\'' +
                ", inputDeviceType='" + inputDeviceType + '\'' +
                ", keyEvent='" + keyEvent + '\'' +
                '}';
    }
}
