/*
 * Parcelable value that DownloadService puts in its broadcasts as the extra "download", carrying
 * progress from the service to the receiver.
 */
package com.dornerio.adityabirla.Models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Progress of a file download, 0 to 100, with the bytes read so far and in all
 */
public class Download implements Parcelable {

    private int progress;
    private long currentFileSize;
    private long totalFileSize;

    public Download(int progress, long currentFileSize, long totalFileSize) {
        this.progress = progress;
        this.currentFileSize = currentFileSize;
        this.totalFileSize = totalFileSize;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order int, long, long must match the read order in createFromParcel, or the
        // values come back in the wrong fields.
        dest.writeInt(progress);
        dest.writeLong(currentFileSize);
        dest.writeLong(totalFileSize);
    }

    public static final Parcelable.Creator<Download> CREATOR = new Parcelable.Creator<Download>() {
        @Override
        public Download createFromParcel(Parcel in) {
            return new Download(in.readInt(), in.readLong(), in.readLong());
        }

        @Override
        public Download[] newArray(int size) {
            return new Download[size];
        }
    };
}
