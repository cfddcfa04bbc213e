/*
 * One entry of EffectsRepository's records list, turned into and out of voice_list.dat JSON by
 * RecordSerializer. Record has no equals, so lists find and remove records by identity, and the
 * copy constructor yields a distinct record.
 */
package unnamed;

import java.util.Date;

/**
 * A saved voice: file name, path, creation date, duration in whole seconds, favourite flag and the
 * effect it was made with.
 */
public class Record {
	private String name;
	private Date date;
	private String path;
	private int duration;
	private boolean favorite;
	/**
	 * Starts as an id -1 placeholder, so getPlaybackState has a value before setEffect is called;
	 * RecordSerializer always replaces it when reading.
	 */
	private PlaybackState effect = new PlaybackState(-1, "");

	public Record(String name, Date date, String path) {
		this.name = name;
		this.date = date;
		this.path = path;
	}

	/**
	 * Copies every field; the copy gets its own PlaybackState.
	 */
	public Record(Record record) {
		// The Date object is shared by both records, not copied.
		this(record.name, record.date, record.path);
		duration = record.duration;
		favorite = record.favorite;
		effect = new PlaybackState(record.effect);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getDate() {
		return date;
	}

	/**
	 * The creation time in ms, 0 without a date.
	 */
	public long getCreatedTime() {
		return date != null ? date.getTime() : 0;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public PlaybackState getPlaybackState() {
		return effect;
	}

	/**
	 * Keeps the given object itself, so later changes to that object show in this record.
	 */
	public void setEffect(PlaybackState effect) {
		this.effect = effect;
	}
}
