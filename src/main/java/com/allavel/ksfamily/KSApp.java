/*
 * Serializable so that it can travel whole in an intent extra; KSHelpActivity reads it from
 * "ksAppInfo".
 */
package com.allavel.ksfamily;

import java.io.Serializable;

/**
 * What the help and about screens show of an app.
 */
public class KSApp implements Serializable {
	/**
	 * Fixed version id for Java serialization of these fields.
	 */
	private static final long serialVersionUID = 1L;
	private String appname;
	/**
	 * A drawable resource id, passed to setImageResource on the help screen.
	 */
	private int appicon;
	/**
	 * Used only in the about text, not in the help text.
	 */
	private String partner;
	private String description;
	private String packagename;
	/**
	 * The numeric version, passed together with versionname into the about text.
	 */
	private int versioncode;
	private String versionname;

	public String getAppname() {
		return appname;
	}

	public void setAppname(String appname) {
		this.appname = appname;
	}

	public int getAppicon() {
		return appicon;
	}

	public void setAppicon(int appicon) {
		this.appicon = appicon;
	}

	public String getPartner() {
		return partner;
	}

	public void setPartner(String partner) {
		this.partner = partner;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPackagename() {
		return packagename;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	public int getVersioncode() {
		return versioncode;
	}

	public void setVersioncode(int versioncode) {
		this.versioncode = versioncode;
	}

	public String getVersionname() {
		return versionname;
	}

	public void setVersionname(String versionname) {
		this.versionname = versionname;
	}
}
