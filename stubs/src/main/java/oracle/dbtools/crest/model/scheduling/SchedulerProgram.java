/*
 * Stand-in for the data modeler's model of a database scheduler program.
 */
package oracle.dbtools.crest.model.scheduling;

public class SchedulerProgram extends SchedulerObject {
}
