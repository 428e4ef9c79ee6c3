package com.lorridex.misrecetas;

/**
 * Mutable holder of three strings and a count. Until a setter is called, the strings are null and
 * the count is 0. A row of tCatNube: name, code, subtitle with the recipe count, icon number.
 */
class CloudCategoryItem {

    private String firsttext;
    private String secondtext;

    private int count;

    private String thirdText;

    public String getSecondText() {
        return secondtext;
    }

    public int getCount() {
        return count;
    }

    String getThirdText() {
        return thirdText;
    }

    public String getFirstText() {
        return firsttext;
    }

    public void setSecondText(String t){ secondtext =t;}

    public void setCount(int c) {
        this.count = c;
    }

    void setThirdText(String t) {
        this.thirdText = t;
    }

    public void setFirstText(String t) {
        this.firsttext = t;
    }

    String getTitle() { return firsttext; }
    String getSubtitle() { return thirdText; }
    int getIcon() { return count; }
    // The name, shown as the header of the category's recipe list.
    String getCategoryType() { return firsttext; }
    String getCategoryCode() { return secondtext; }


}
