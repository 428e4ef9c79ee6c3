package com.lorridex.misrecetas;

/**
 * Holder for a drawer entry's label and index. They stay null and 0 until their setters are
 * called.
 */
class IndexedLabel {
    /*
     Variable que almacena el nombre del item
      */
    private String label;
    /*
    Variable que almacena el número del item
     */
    private int index;


    /**
     *
     * @return devuelve el nombre del item
     */
    public String getLabel() {
        return this.label;
    }

    /**
     *
     * @return Devuelve el número del item
     */
    public int getIndex() {
        return this.index;
    }
    /**
     *
     * @param index almacena en index el número
     */
    public void setIndex(int index) {
        this.index = index;
    }
    /**
     *
     * @param label almacena en label el nombre del item
     */
    public void setLabel(String label) {
        this.label = label;
    }
}
