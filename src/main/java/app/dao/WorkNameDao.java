/*
 * Declares inserting a name row and listing every name stored for one work spec id, so one spec
 * can carry several names.
 */
package app.dao;

import java.util.List;

/**
 * Data access for the WorkName table: names linked to a work spec id.
 */
public interface WorkNameDao {
    void insertWorkName(WorkNameEntity workName);

    List<String> getWorkNamesBySpecId(String workSpecId);
}
