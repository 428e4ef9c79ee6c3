package com.lorridex.misrecetas;

/**
 * Holds a category's codcat, name, recipe count and icon. No value is checked, so unset fields stay
 * null or 0.
 */
class PhotoEntry
{
    private String codcat;
    private String categoria;
    private String recipeCountText;
    private int icono;

    public String getCodcat()
    {
        return codcat;
    }

    public int getIcono()
    {
        return icono;
    }

    String getRecipeCountText()
    {
        return recipeCountText;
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

    void setRecipeCountText(String recipeCountText)
    {
        this.recipeCountText = recipeCountText;
    }

    public void setCategoria(String categoria)
    {
        this.categoria = categoria;
    }
}
