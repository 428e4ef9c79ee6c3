/*
 * Plain row pairing one name with its work spec id; both fields are public and set directly.
 */
package app.dao;

/**
 * A row of the WorkName table (columns name, work_spec_id).
 */
public class WorkNameEntity {
    public String name;
    public String workSpecId;
}
