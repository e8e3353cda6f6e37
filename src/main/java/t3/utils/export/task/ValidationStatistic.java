package t3.utils.export.task;

/**
 * The result of a JSON validation run (see {@link JsonValidationTask}): the documents the file holds.
 */
public class ValidationStatistic extends ImportStatistic {

}
