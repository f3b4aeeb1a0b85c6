/*
 * One playable track that crosses components as a Parcelable; the parcel constructor reads the
 * seven fields in the order writeToParcel writes them. equals compares every field, while matches
 * compares only URIs, decoded, trimmed and case-insensitive. hashCode uses only uri, so equal
 * items always hash alike.
 */
package com.melnolin.hasansadik;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class AudioItem implements Parcelable
{
  enum Type
  {
    AUDIO, STREAM;

    boolean isLiveStream()
    {
      return this == STREAM;
    }
  }

  String title;
  String description;
  String uri;
  String album;
  String artist;
  String year;
  Type type = Type.AUDIO;

  AudioItem()
  {
  }

  private AudioItem(Parcel in)
  {
    title = in.readString();
    description = in.readString();
    uri = in.readString();
    album = in.readString();
    artist = in.readString();
    year = in.readString();
    // The type travels by name, so reordering the enum constants does not break parcels.
    type = Type.valueOf(in.readString());
  }

  static AudioItem empty()
  {
    return new AudioItem();
  }

  boolean hasWebUri()
  {
    return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  boolean isAsset()
  {
    // A URI with no scheme, such as music/a.mp3, counts as a path in the app's assets; http, file
    // or content URIs do not.
    return uri != null && Uri.parse(uri).getScheme() == null;
  }

  boolean isDownloadable()
  {
    return hasWebUri() && !type.isLiveStream();
  }

  static String normalizeUri(String uri)
  {
    return Uri.decode(uri).trim();
  }

  static boolean matches(AudioItem a, AudioItem b)
  {
    return a == b || a != null && b != null && a.uri != null && b.uri != null
        && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof AudioItem))
    {
      return false;
    }

    AudioItem other = (AudioItem) o;
    return TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description)
        && TextUtils.equals(uri, other.uri) && TextUtils.equals(album, other.album)
        && TextUtils.equals(artist, other.artist) && TextUtils.equals(year, other.year)
        && type == other.type;
  }

  @Override
  public int hashCode()
  {
    return uri != null ? uri.hashCode() : 0;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags)
  {
    out.writeString(title);
    out.writeString(description);
    out.writeString(uri);
    out.writeString(album);
    out.writeString(artist);
    out.writeString(year);
    out.writeString(type.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
  {
    @Override
    public AudioItem createFromParcel(Parcel in)
    {
      return new AudioItem(in);
    }

    @Override
    public AudioItem[] newArray(int size)
    {
      return new AudioItem[size];
    }
  };
}
