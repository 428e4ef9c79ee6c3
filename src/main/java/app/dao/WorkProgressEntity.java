/*
 * Plain row pairing a work spec id with its progress, held as an androidx.work Data object.
 */
package app.dao;

import androidx.work.Data;

/**
 * A row of the WorkProgress table (columns work_spec_id, progress).
 */
public class WorkProgressEntity {
    public String workSpecId;
    public Data progress;
}
