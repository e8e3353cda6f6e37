package app.eldanex.gui;

import t3.utils.jobs.ProgressPlacement;

/**
 * The parent job of a batch of copies as the job list shows it: its title and how it shows its
 * progress.
 */
record ProgressJob(String title, ProgressPlacement... flags) {
}
