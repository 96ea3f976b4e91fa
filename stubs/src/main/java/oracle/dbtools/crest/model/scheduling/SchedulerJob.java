/*
 * Stand-in for the data modeler's model of a database scheduler job.
 */
package oracle.dbtools.crest.model.scheduling;

public class SchedulerJob extends SchedulerObject {
}
