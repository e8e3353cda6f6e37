/*
 * Fills a lookup table once, at class load, giving each listed TaskType a case number from 1 to
 * 13. Constants that are not listed keep the default 0, which equals none of the assigned numbers.
 */
package app.eldanex.gui;

import t3.tasks.ui.TaskType;

// Maps task type ordinals to the case numbers of a switch over TaskType.
class TaskTypeSwitchMap {
    /**
     * Sized from values() when the class loads, so every ordinal of the loaded enum is a valid
     * index. For example, RESCHEMA's slot ends up holding 2.
     */
    static final int[] TASK_TYPE_CASES = new int[TaskType.values().length];

    static {
        // Each entry has its own try, so a constant missing from the loaded TaskType raises
        // NoSuchFieldError for that line only. The error is swallowed, that slot stays 0, and the
        // remaining entries are still filled.
        try {
            TASK_TYPE_CASES[TaskType.EXPORT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            TASK_TYPE_CASES[TaskType.RESCHEMA.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            TASK_TYPE_CASES[TaskType.MIGRATION_TO_SQL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            TASK_TYPE_CASES[TaskType.MIGRATION_FROM_SQL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            TASK_TYPE_CASES[TaskType.DATA_MASKING.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            TASK_TYPE_CASES[TaskType.DCS.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            TASK_TYPE_CASES[TaskType.JSON_IMPORT.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            TASK_TYPE_CASES[TaskType.CSV_IMPORT.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            TASK_TYPE_CASES[TaskType.SQL_IMPORT.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            TASK_TYPE_CASES[TaskType.COLLECTION_IMPORT.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            TASK_TYPE_CASES[TaskType.BSON_FOLDER_IMPORT.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            TASK_TYPE_CASES[TaskType.BSON_ARCHIVE_IMPORT.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }
        try {
            TASK_TYPE_CASES[TaskType.INTELLISHELL_SCRIPT.ordinal()] = 13;
        } catch (NoSuchFieldError e) {
        }
    }
}
