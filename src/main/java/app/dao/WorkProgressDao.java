/*
 * Declares storing a progress row and deleting progress either for one work spec id or for every
 * row at once.
 */
package app.dao;

/**
 * Data access for the WorkProgress table: one progress blob per work spec id.
 */
public interface WorkProgressDao {
    void insertProgress(WorkProgressEntity progress);

    void deleteAll();

    void deleteByWorkSpecId(String workSpecId);
}
