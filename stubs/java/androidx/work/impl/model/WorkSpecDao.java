// Stand-in for WorkManager's WorkSpecDao (the data-access interface of the work-spec table); its
// only implementation is WorkSpecDaoImpl.
package androidx.work.impl.model;

public interface WorkSpecDao {
}
