/*
 * Mutable record for one website entry: id, name, icon bitmap, URL and a creation time kept as a
 * plain string, plus three boolean flags. The constructors fill different subsets of these fields.
 * Fields a constructor skips keep Java defaults, so id is 0 and icon and createdAt are null unless
 * they are set later. Every constructor leaves all three flags false. Getters and setters read and
 * write the fields directly, with no validation.
 */
package com.fendanex.godzilla.models;

import android.graphics.Bitmap;

import java.io.Serializable;

public class Site implements Serializable {
    /**
     * Stays 0 unless setId or one of the id-taking constructors sets it.
     */
    private int id;
    private String siteName;
    private Bitmap siteIcon;
    private String siteUrl;
    private String createdAt;
    /**
     * Boxed Boolean: setIsAdd(null) is stored, and getIsAdd then returns null, which throws if the
     * caller unboxes it.
     */
    private Boolean isAdd = false;
    private boolean isItemTitle = false;
    private boolean checked = false;

    public Boolean getIsAdd() {
        return isAdd;
    }
    public void setIsAdd(Boolean add) {
        isAdd = add;
    }

    public Site() {
        // These assignments repeat the field initializers, so the flags are false whether or not a
        // constructor sets them.
        this.isAdd = false;
        this.isItemTitle = false;
    }

    public Site(String siteName, String siteUrl) {
        this.siteName = siteName;
        this.siteUrl = siteUrl;
        this.isAdd = false;
        this.isItemTitle = false;
    }

    public Site(String siteName, String siteUrl, String createdAt) {
        this.siteName = siteName;
        this.siteUrl = siteUrl;
        this.isAdd = false;
        this.createdAt = createdAt;
        this.isItemTitle = false;
    }

    public Site(String siteName, Bitmap siteIcon, String siteUrl) {
        this.siteName = siteName;
        this.siteIcon = siteIcon;
        this.siteUrl = siteUrl;
        this.isAdd = false;
    }

    public Site(String siteName, Bitmap siteIcon, String siteUrl, String createdAt) {
        this.siteName = siteName;
        this.siteIcon = siteIcon;
        this.siteUrl = siteUrl;
        this.isAdd = false;
        this.createdAt = createdAt;
    }

    public Site(int id, String siteName, Bitmap siteIcon, String siteUrl) {
        this.id = id;
        this.siteName = siteName;
        this.siteIcon = siteIcon;
        this.siteUrl = siteUrl;
        this.isAdd = false;
    }

    public Site(int id, String siteName, Bitmap siteIcon, String siteUrl, String createdAt) {
        this.id = id;
        this.siteName = siteName;
        this.siteIcon = siteIcon;
        this.siteUrl = siteUrl;
        this.isAdd = false;
        this.createdAt = createdAt;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isItemTitle() {
        return isItemTitle;
    }

    public void setItemTitle(boolean itemTitle) {
        this.isItemTitle = itemTitle;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Returns the string exactly as stored; its format is neither parsed nor checked.
     */
    public String getCreatedAt() {
        return this.createdAt;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public Bitmap getSiteIcon() {
        return siteIcon;
    }

    public void setSiteIcon(Bitmap siteIcon) {
        this.siteIcon = siteIcon;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }
}
