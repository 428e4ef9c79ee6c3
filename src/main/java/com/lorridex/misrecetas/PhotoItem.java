package com.lorridex.misrecetas;

/**
 * Holder for two strings, first and second. Both stay null until their setters are called.
 */
class PhotoItem {
    private String first;
    private String second;

    /**
     *
     * @return devuelve el segundo valor
     */
    public String getSecond() {
        return this.second;
    }

    /**
     *
     * @return devuelve el primer valor
     */
    public String getFirst() {
        return this.first;
    }
    /**
     *
     * @param second almacena en second el segundo valor
     */
    public void setSecond(String second) {
        this.second = second;
    }
    /**
     *
     * @param first almacena en first el primer valor
     */
    public void setFirst(String first) {
        this.first = first;
    }
}
