/*
 * Plain mutable row with public fields; the value is a boxed Long, so it can hold null.
 */
package app.dao;

/**
 * A row of the Preference table (columns key, long_value).
 */
public class PreferenceEntity {
    public String key;
    public Long longValue;
}
