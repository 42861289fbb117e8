/*
 * Describes one radio station for playback: its media id, display name, staff text, icon as both a
 * bitmap and a uri, and the stream URL. Every constructor argument must be non-null. Only
 * streaming can change after construction, so the catalogue can swap in newer stream URLs while
 * the other fields stay fixed. Parcelling writes the bitmap inline and the uri as a nested
 * Parcelable, and RadioCreator reads them back in the same order.
 */
package br.com.elsatra.megahertz.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

public final class Radio implements Parcelable {
    public static final Creator CREATOR = new RadioCreator();
    public final String mediaId;
    public final String name;
    public final String staff;
    public final Bitmap icon;
    public final Uri iconUri;
    /**
     * Left non-final so a remote configuration refresh can replace the stream URL in place;
     * because equals and hashCode read it, a radio's hash changes whenever this field is
     * reassigned.
     */
    public String streaming;

    public Radio(String mediaId, String name, String staff, Bitmap icon, Uri iconUri, String streaming) {
        Intrinsics.checkParameterIsNotNull(mediaId, "mediaId");
        Intrinsics.checkParameterIsNotNull(name, "name");
        Intrinsics.checkParameterIsNotNull(staff, "staff");
        Intrinsics.checkParameterIsNotNull(icon, "icon");
        Intrinsics.checkParameterIsNotNull(iconUri, "iconUri");
        Intrinsics.checkParameterIsNotNull(streaming, "streaming");
        this.mediaId = mediaId;
        this.name = name;
        this.staff = staff;
        this.icon = icon;
        this.iconUri = iconUri;
        this.streaming = streaming;
    }

    public final int describeContents() {
        return 0;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if ((obj instanceof Radio)) {
                Radio radio = (Radio) obj;
                if (Intrinsics.areEqual(this.mediaId, radio.mediaId) && Intrinsics.areEqual(this.name, radio.name) && Intrinsics.areEqual(this.staff, radio.staff) && Intrinsics.areEqual(this.icon, radio.icon) && Intrinsics.areEqual(this.iconUri, radio.iconUri) && Intrinsics.areEqual(this.streaming, radio.streaming)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Uses the same multiply-by-31 chain as Contact over the six fields in order. streaming is
     * added last with no further multiplication, so two radios that differ only there have hashes
     * that differ by exactly the difference of their streaming hashes.
     */
    public final int hashCode() {
        String mediaId = this.mediaId;
        int hashCode = (mediaId != null ? mediaId.hashCode() : 0) * 31;
        String field = this.name;
        int result = (hashCode + (field != null ? field.hashCode() : 0)) * 31;
        field = this.staff;
        result = (result + (field != null ? field.hashCode() : 0)) * 31;
        Bitmap bitmap = this.icon;
        result = (result + (bitmap != null ? bitmap.hashCode() : 0)) * 31;
        Uri uri = this.iconUri;
        result = (result + (uri != null ? uri.hashCode() : 0)) * 31;
        field = this.streaming;
        return result + (field != null ? field.hashCode() : 0);
    }

    public final String toString() {
        return "Radio(mediaId=" + this.mediaId + ", name=" + this.name + ", staff=" + this.staff + ", icon=" + this.icon + ", iconUri=" + this.iconUri + ", streaming=" + this.streaming + ")";
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkParameterIsNotNull(parcel, "parcel");
        parcel.writeString(this.mediaId);
        parcel.writeString(this.name);
        parcel.writeString(this.staff);
        // The bitmap writes itself straight into this parcel rather than through writeParcelable,
        // so the reader must call Bitmap.CREATOR directly at the same position.
        this.icon.writeToParcel(parcel, 0);
        parcel.writeParcelable(this.iconUri, flags);
        parcel.writeString(this.streaming);
    }

    public static final class RadioCreator implements Creator {
        public final Object createFromParcel(Parcel parcel) {
            Intrinsics.checkParameterIsNotNull(parcel, "in");
            String mediaId = parcel.readString();
            String name = parcel.readString();
            String staff = parcel.readString();
            Bitmap icon = Bitmap.CREATOR.createFromParcel(parcel);
            // Radio's class loader is passed so the nested Uri type can be resolved while reading.
            Uri iconUri = (Uri) parcel.readParcelable(Radio.class.getClassLoader());
            String streaming = parcel.readString();
            return new Radio(mediaId, name, staff, icon, iconUri, streaming);
        }

        public final Object[] newArray(int size) {
            return new Radio[size];
        }
    }
}
