/*
 * Plain carrier of six strings, filled one setter at a time and read back through the getters;
 * every field is null until set, and nothing ties the fields together, so a partly filled record
 * is possible.
 */
package com.lorridex.misrecetas;

/**
 * One cloud recipe of a category's list (a row of tCatNubeVer): its code, title, category label,
 * date, author name and author code.
 */
class CloudCategoryRecord {

    private String code;
    private String title;
    private String category;
    /**
     * The date is kept as the string it was given; nothing here parses or orders it.
     */
    private String date;
    private String user;
    private String userCode;

    String getCode() {
        return code;
    }

    void setCode(String code) {
        this.code = code;
    }

    String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    String getCategory() {
        return category;
    }

    void setCategory(String category) {
        this.category = category;
    }

    String getDate() {
        return date;
    }

    void setDate(String date) {
        this.date = date;
    }

    String getUser() {
        return user;
    }

    void setUser(String user) {
        this.user = user;
    }

    String getUserCode() {
        return userCode;
    }

    void setUserCode(String userCode) {
        this.userCode = userCode;
    }
}
