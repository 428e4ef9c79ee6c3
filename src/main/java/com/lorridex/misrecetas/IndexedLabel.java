/*
 * Plain mutable holder that keeps a display string and an int exactly as the setters receive them
 * and returns them unchanged. It does no validation or copying, so the last call to each setter
 * decides what the getters return.
 */
package com.lorridex.misrecetas;

/**
 * Holder for a drawer entry's label and icon. They stay null and 0 until their setters are
 * called.
 */
class IndexedLabel {
    /*
     Variable que almacena el nombre del item
      */
    private String label;
    /*
    Variable que almacena el icono del item
     */
    private int icon;


    /**
     *
     * @return devuelve el nombre del item
     */
    public String getLabel() {
        return this.label;
    }

    /**
     *
     * @return Devuelve el icono del item
     */
    public int getIcon() {
        return this.icon;
    }
    /**
     *
     * @param icon almacena en icon el icono
     */
    public void setIcon(int icon) {
        this.icon = icon;
    }
    /**
     *
     * @param label almacena en label el nombre del item
     */
    public void setLabel(String label) {
        this.label = label;
    }
}
