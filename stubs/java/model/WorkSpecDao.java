// Stand-in for WorkManager's WorkSpecDao (the data-access interface of the work-spec table); its
// only implementation is model.WorkSpecDaoImpl.
package model;

public interface WorkSpecDao {
}
