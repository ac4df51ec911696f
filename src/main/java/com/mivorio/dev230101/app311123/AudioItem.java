package com.mivorio.dev230101.app311123;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist. For an ASSET item the uri is the asset's file name relative to the
 * playlist's folder (a null or empty folder is the assets root); for a REMOTE or LIVE item it is
 * the address to play.
 */
public class AudioItem implements Parcelable {
	public enum SourceType {
		ASSET,
		REMOTE,
		LIVE;

		/**
		 * A live stream: it has no end, so it can be neither cached nor set as a sound.
		 */
		public boolean	isLive() {
			return (this == LIVE);
		}

		/**
		 * The track type as the track-types array spells it ("asset", "remote" or "live", in any
		 * case). An empty or unknown type is read off the uri: an http(s) address is REMOTE,
		 * anything else an ASSET.
		 */
		static SourceType	fromName(final String name, final String uri) {
			if (name != null) {
				for (SourceType type : values()) {
					if (type.name().equalsIgnoreCase(name.trim()))
						return type;
				}
			}

			return (isHttpUri(uri) ? REMOTE : ASSET);
		}
	}

	public String		uri;
	public String		title;
	public String		artist;
	public String		album;
	public String		year;
	public String		description;
	public SourceType	sourceType;


	AudioItem(final String uri, final String title, final String description,
			  final SourceType sourceType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.sourceType = sourceType;
	}

	/**
	 * An item with no uri and empty texts, standing in where there is no track.
	 */
	static AudioItem	empty() {
		return new AudioItem("", "", "", SourceType.ASSET);
	}


	public boolean	hasUri() {
		return ((this.uri != null) && (this.uri.length() > 0));
	}

	public boolean	isAsset() {
		return (this.sourceType == SourceType.ASSET);
	}

	/**
	 * Only a remote file fetched over http(s) can be downloaded into the cache.
	 */
	public boolean	isCacheable() {
		return ((this.sourceType == SourceType.REMOTE) && isHttpUri(this.uri));
	}

	private static boolean	isHttpUri(final String uri) {
		if (uri == null)
			return false;

		final String	lower = uri.trim().toLowerCase(Locale.US);
		return (lower.startsWith("http://") || lower.startsWith("https://"));
	}

	/**
	 * The uri without surrounding blanks and trailing slashes, so that two spellings of the same
	 * address compare equal (callers compare the results ignoring case). A null uri gives "".
	 */
	static String	normalizeUri(final String uri) {
		if (uri == null)
			return "";

		String	normalized = uri.trim();
		while (normalized.endsWith("/"))
			normalized = normalized.substring(0, normalized.length() - 1);

		return normalized;
	}

	/**
	 * Whether two items name the same track: both exist and have the same uri, whatever their
	 * texts say.
	 */
	static boolean	isSameItem(final AudioItem a, final AudioItem b) {
		if ((a == null) || (b == null))
			return false;
		if (a == b)
			return true;

		return (a.hasUri() &&
				normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)));
	}


	@Override
	public boolean	equals(final Object other) {
		if (this == other)
			return true;
		if ((other == null) || (other.getClass() != getClass()))
			return false;

		final AudioItem	item = (AudioItem) other;
		return (Equality.equal(this.uri, item.uri) &&
				Equality.equal(this.title, item.title) &&
				Equality.equal(this.artist, item.artist) &&
				Equality.equal(this.album, item.album) &&
				Equality.equal(this.year, item.year) &&
				Equality.equal(this.description, item.description) &&
				(this.sourceType == item.sourceType));
	}

	@Override
	public int		hashCode() {
		return Arrays.hashCode(new Object[] { this.uri, this.title, this.artist, this.album,
											  this.year, this.description, this.sourceType });
	}


	// Parcelable

	private	AudioItem(final Parcel in) {
		this.uri = in.readString();
		this.title = in.readString();
		this.artist = in.readString();
		this.album = in.readString();
		this.year = in.readString();
		this.description = in.readString();

		final String	type = in.readString();
		this.sourceType = ((type != null) ? SourceType.valueOf(type) : null);
	}

	@Override
	public int		describeContents() {
		return 0;
	}

	@Override
	public void		writeToParcel(final Parcel out, final int flags) {
		out.writeString(this.uri);
		out.writeString(this.title);
		out.writeString(this.artist);
		out.writeString(this.album);
		out.writeString(this.year);
		out.writeString(this.description);
		out.writeString((this.sourceType != null) ? this.sourceType.name() : null);
	}

	public static final Parcelable.Creator<AudioItem>
					CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem	createFromParcel(final Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[]	newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
