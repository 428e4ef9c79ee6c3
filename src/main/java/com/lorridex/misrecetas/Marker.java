package com.lorridex.misrecetas;

/**
 * Has no methods; types only implement it as a tag.
 */
interface Marker {
}
