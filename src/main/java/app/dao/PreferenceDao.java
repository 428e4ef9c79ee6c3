/*
 * Declares an insert of a key/value row and a lookup of one key's long value.
 */
package app.dao;

/**
 * Data access for the Preference table: one nullable long value per key.
 */
public interface PreferenceDao {
    void insertPreference(PreferenceEntity preference);

    Long getLongValue(String key);
}
