/*
 * Stand-in for the data modeler's model of a database scheduler object (a job or a program).
 */
package oracle.dbtools.crest.model.scheduling;

public abstract class SchedulerObject {
}
