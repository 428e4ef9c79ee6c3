package com.lorridex.misrecetas;

/**
 * Holds a photo's title, code, file name and position. No value is checked, so unset fields stay
 * null or 0.
 */
class PhotoEntry
{
    private String title;
    private String code;
    private String fileName;
    private int position;

    public String getTitle()
    {
        return title;
    }

    public int getPosition()
    {
        return position;
    }

    String getFileName()
    {
        return fileName;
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

    void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public void setCode(String code)
    {
        this.code = code;
    }
}
