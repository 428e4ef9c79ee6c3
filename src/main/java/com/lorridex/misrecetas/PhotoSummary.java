package com.lorridex.misrecetas;

/**
 * Like PhotoEntry but without a file name. Unset fields stay null or 0.
 */
class PhotoSummary
{
    private String title;
    private String code;
    private int position;

    public String getTitle()
    {
        return title;
    }

    public int getPosition()
    {
        return position;
    }

    public String getCode()
    {
        return code;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }

    public void setCode(String code)
    {
        this.code = code;
    }
}
