package com.lorridex.misrecetas;

/**
 * A photo list row: its title and photo code. Both stay null until their setters are called.
 */
class PhotoItem {
    private String title;
    private String photoCode;

    /**
     *
     * @return devuelve el código de la foto
     */
    public String getPhotoCode() {
        return this.photoCode;
    }

    /**
     *
     * @return devuelve el título
     */
    public String getTitle() {
        return this.title;
    }
    /**
     *
     * @param photoCode almacena en photoCode el código de la foto
     */
    public void setPhotoCode(String photoCode) {
        this.photoCode = photoCode;
    }
    /**
     *
     * @param title almacena en title el título
     */
    public void setTitle(String title) {
        this.title = title;
    }
}
