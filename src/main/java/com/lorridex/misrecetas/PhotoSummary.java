/*
 * Mutable holder of a category code, category name and int icon, each with a plain getter and
 * setter and no other logic.
 */
package com.lorridex.misrecetas;

/**
 * Like PhotoEntry but without the recipe count. Unset fields stay null or 0.
 */
class PhotoSummary
{
    private String codcat;
    private String categoria;
    private int icono;

    public String getCodcat()
    {
        return codcat;
    }

    public int getIcono()
    {
        return icono;
    }

    public String getCategoria()
    {
        return categoria;
    }

    public void setCodcat(String codcat)
    {
        this.codcat = codcat;
    }

    public void setIcono(int icono)
    {
        this.icono = icono;
    }

    public void setCategoria(String categoria)
    {
        this.categoria = categoria;
    }
}
