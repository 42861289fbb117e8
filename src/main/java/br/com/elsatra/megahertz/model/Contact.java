/*
 * Holds contact and sharing details (site, email, social and store links, share text, a
 * useApiLastFM flag, a privacy link) as an immutable value that can travel in a Bundle or Intent.
 * The constructor rejects null for five of the strings, while facebook and privacyPolicyLink may
 * be null. equals, hashCode and toString cover all eight fields. writeToParcel and ContactCreator
 * must keep the same field order so that a parcel round trip rebuilds an equal object.
 */
package br.com.elsatra.megahertz.model;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

public final class Contact implements Parcelable {
    /**
     * Parcel readers find this creator by the static name CREATOR; it rebuilds a Contact in the
     * order writeToParcel uses.
     */
    public static final Creator CREATOR = new ContactCreator();
    public final String site;
    public final String email;
    public final String facebook;
    public final String googlePlayLink;
    public final String shareMessage;
    public final String shareName;
    public final boolean useApiLastFM;
    public final String privacyPolicyLink;

    /**
     * A null site, email, googlePlayLink, shareMessage or shareName fails at once, before any
     * field is set; facebook and privacyPolicyLink are not checked and may hold null.
     */
    public Contact(String site, String email, String facebook, String googlePlayLink, String shareMessage, String shareName, boolean useApiLastFM, String privacyPolicyLink) {
        Intrinsics.checkParameterIsNotNull(site, "site");
        Intrinsics.checkParameterIsNotNull(email, "email");
        Intrinsics.checkParameterIsNotNull(googlePlayLink, "googlePlayLink");
        Intrinsics.checkParameterIsNotNull(shareMessage, "shareMessage");
        Intrinsics.checkParameterIsNotNull(shareName, "shareName");
        this.site = site;
        this.email = email;
        this.facebook = facebook;
        this.googlePlayLink = googlePlayLink;
        this.shareMessage = shareMessage;
        this.shareName = shareName;
        this.useApiLastFM = useApiLastFM;
        this.privacyPolicyLink = privacyPolicyLink;
    }

    /**
     * No field holds a file descriptor, so no special contents flags are reported.
     */
    public final int describeContents() {
        return 0;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if ((obj instanceof Contact)) {
                Contact contact = (Contact) obj;
                // areEqual treats two nulls as equal, so two contacts that both lack facebook or
                // privacyPolicyLink still match.
                if (Intrinsics.areEqual(this.site, contact.site) && Intrinsics.areEqual(this.email, contact.email) && Intrinsics.areEqual(this.facebook, contact.facebook) && Intrinsics.areEqual(this.googlePlayLink, contact.googlePlayLink) && Intrinsics.areEqual(this.shareMessage, contact.shareMessage) && Intrinsics.areEqual(this.shareName, contact.shareName) && this.useApiLastFM == contact.useApiLastFM && Intrinsics.areEqual(this.privacyPolicyLink, contact.privacyPolicyLink)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Folds the fields in declaration order as a chain of (result + fieldHash) * 31, counting a
     * null string as 0 and the flag as 1 or 0. Two contacts that differ only in useApiLastFM get
     * hashes exactly 31 apart, because the flag is added just before the last multiplication.
     */
    public final int hashCode() {
        String site = this.site;
        int hashCode = (site != null ? site.hashCode() : 0) * 31;
        String field = this.email;
        int result = (hashCode + (field != null ? field.hashCode() : 0)) * 31;
        field = this.facebook;
        result = (result + (field != null ? field.hashCode() : 0)) * 31;
        field = this.googlePlayLink;
        result = (result + (field != null ? field.hashCode() : 0)) * 31;
        field = this.shareMessage;
        result = (result + (field != null ? field.hashCode() : 0)) * 31;
        field = this.shareName;
        result = (result + (field != null ? field.hashCode() : 0)) * 31;
        boolean useApiLastFM = this.useApiLastFM;
        int last = 0;
        int partial = (result + (useApiLastFM ? 1 : 0)) * 31;
        String privacyPolicyLink = this.privacyPolicyLink;
        if (privacyPolicyLink != null) {
            last = privacyPolicyLink.hashCode();
        }
        return partial + last;
    }

    public final String toString() {
        return "Contact(site=" + this.site + ", email=" + this.email + ", facebook=" + this.facebook + ", googlePlayLink=" + this.googlePlayLink + ", shareMessage=" + this.shareMessage + ", shareName=" + this.shareName + ", useApiLastFM=" + this.useApiLastFM + ", privacyPolicyLink=" + this.privacyPolicyLink + ")";
    }

    /**
     * The boolean goes out as an int of 1 or 0, and createFromParcel reads the fields in this same
     * order, so changing one side alone mixes up the fields.
     */
    public final void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkParameterIsNotNull(parcel, "parcel");
        parcel.writeString(this.site);
        parcel.writeString(this.email);
        parcel.writeString(this.facebook);
        parcel.writeString(this.googlePlayLink);
        parcel.writeString(this.shareMessage);
        parcel.writeString(this.shareName);
        parcel.writeInt(this.useApiLastFM ? 1 : 0);
        parcel.writeString(this.privacyPolicyLink);
    }

    public static final class ContactCreator implements Creator {
        public final Object createFromParcel(Parcel parcel) {
            Intrinsics.checkParameterIsNotNull(parcel, "in");
            // Arguments are read in the exact order writeToParcel wrote them, and any nonzero int
            // reads back as true.
            return new Contact(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), 0 != parcel.readInt(), parcel.readString());
        }

        /**
         * Lets the framework allocate a typed Contact array when it unparcels arrays.
         */
        public final Object[] newArray(int size) {
            return new Contact[size];
        }
    }
}
