/*
 * A playlist track whose identity rests on its path: normalizePath makes paths differing only by
 * blanks, a file scheme or trailing slashes the same, and matches and hashCode build on it
 * (matches also ignoring case). equals still compares every field exactly, and the parcel code
 * writes and reads the fields in one fixed order.
 */
package com.zensarel.KissFM.Appleton;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a live stream, a file (local path or URL) or an asset.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        STREAM, FILE, ASSET;

        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * The type named in a track types array ("stream", "file" or "asset").
         */
        static Type from(String name) {
            // Blanks and case are ignored, so " Asset " gives ASSET; a name outside the three
            // throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * empty() returns this one shared instance every time, so a change to its public fields shows
     * for every caller.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, "", Type.STREAM);

    public String title;
    public String description;
    public String path;
    public String artist;
    public String album;
    public String year;
    public Type type;

    AudioItem(String title, String description, String path, Type type) {
        this.title = title;
        this.description = description;
        this.path = path;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * A path without surrounding blanks, file scheme or trailing slash.
     */
    static String normalizePath(String path) {
        String normalized = path == null ? "" : path.trim();
        if (normalized.startsWith("file://")) {
            normalized = normalized.substring("file://".length());
        }
        // A loop, so several trailing slashes all go, and "/" alone becomes "".
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Whether two items stand for the same track: the same normalized path, ignoring case.
     */
    static boolean matches(AudioItem a, AudioItem b) {
        // Two null paths both normalize to "" and so match, but a null item never does.
        return a != null && b != null && normalizePath(a.path).equalsIgnoreCase(normalizePath(b.path));
    }

    boolean isPlayable() {
        return path != null && path.length() > 0;
    }

    boolean isDownloadable() {
        String lower = path == null ? "" : path.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) return false;
        AudioItem item = (AudioItem) other;
        return type == item.type && EqualityUtils.areEqual(path, item.path) && EqualityUtils.areEqual(title, item.title)
                && EqualityUtils.areEqual(description, item.description) && EqualityUtils.areEqual(artist, item.artist)
                && EqualityUtils.areEqual(album, item.album) && EqualityUtils.areEqual(year, item.year);
    }

    @Override
    public int hashCode() {
        // Equal items share an exact path, so they get the same hash from its normalized,
        // lowercased form.
        return normalizePath(path).toLowerCase(Locale.US).hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(path);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The creator reads the fields back in exactly this order, type last by its name.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three strings fill title, description and path, as written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
