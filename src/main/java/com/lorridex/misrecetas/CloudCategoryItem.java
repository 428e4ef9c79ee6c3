/*
 * Plain data carrier with no logic: each setter stores its argument as given and each getter
 * returns it, so null and empty strings pass through unchanged and nothing checks the icon number.
 */
package com.lorridex.misrecetas;

/**
 * Mutable holder of three strings and an icon number. Until a setter is called, the strings are null
 * and the icon is 0. A row of tCatNube: name, code, subtitle with the recipe count, icon number.
 */
class CloudCategoryItem {

    private String title;
    private String code;

    private int icon;

    private String subtitle;

    public String getCode() {
        return code;
    }

    public int getIcon() {
        return icon;
    }

    String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setCode(String t){ code =t;}

    public void setIcon(int c) {
        this.icon = c;
    }

    void setSubtitle(String t) {
        this.subtitle = t;
    }

    public void setTitle(String t) {
        this.title = t;
    }



}
