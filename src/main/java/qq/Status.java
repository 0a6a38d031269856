/*
 * Holds one post's fields as plain mutable properties with paired getters and setters. There are
 * no checks and no derived values, and each field is set on its own by whatever fills the object.
 * Unset fields keep the Java defaults: null for the strings and the image list, and 0 for count,
 * mcount, timestamp and type.
 */
package qq;

import java.util.List;

/**
 * A weibo post, as QWeiboJsonParser.homeTimeLine fills it from a home timeline item (timestamp in ms).
 */
public class Status {
	private String city_code;
	/**
	 * count and mcount are longs, while flag-like fields such as isvip and self are kept as
	 * strings, so callers compare them as text.
	 */
	private long count;
	private String country_code;
	private String from;
	private String fromurl;
	private String geo;
	private String head;
	private String id;
	private String isvip;
	private String location;
	private long mcount;
	private String name;
	private String nick;
	private String origtext;
	private String province_code;
	private String self;
	private String source;
	private String status;
	private String text;
	/**
	 * setTimestamp stores the value as given and does no unit conversion.
	 */
	private long timestamp;
	/**
	 * Never checked against any set of allowed values here.
	 */
	private int type;
	private List<String> image;

	public String getCity_code() {
		return city_code;
	}

	public void setCity_code(String city_code) {
		this.city_code = city_code;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public String getCountry_code() {
		return country_code;
	}

	public void setCountry_code(String country_code) {
		this.country_code = country_code;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getFromurl() {
		return fromurl;
	}

	public void setFromurl(String fromurl) {
		this.fromurl = fromurl;
	}

	public String getGeo() {
		return geo;
	}

	public void setGeo(String geo) {
		this.geo = geo;
	}

	public String getHead() {
		return head;
	}

	public void setHead(String head) {
		this.head = head;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIsvip() {
		return isvip;
	}

	public void setIsvip(String isvip) {
		this.isvip = isvip;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public long getMcount() {
		return mcount;
	}

	public void setMcount(long mcount) {
		this.mcount = mcount;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getOrigtext() {
		return origtext;
	}

	public void setOrigtext(String origtext) {
		this.origtext = origtext;
	}

	public String getProvince_code() {
		return province_code;
	}

	public void setProvince_code(String province_code) {
		this.province_code = province_code;
	}

	public String getSelf() {
		return self;
	}

	public void setSelf(String self) {
		this.self = self;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Returns the held list itself, not a copy, so edits made through it change this Status.
	 */
	public List<String> getImage() {
		return image;
	}

	/**
	 * Keeps the caller's list reference, so later changes to that list show through getImage; null
	 * is accepted.
	 */
	public void setImage(List<String> image) {
		this.image = image;
	}
}
