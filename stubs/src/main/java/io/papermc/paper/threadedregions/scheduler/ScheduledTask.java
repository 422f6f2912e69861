/* Stand-in for the Paper server API: a task that Folia's scheduler runs (SmoothBoot calls none of its members). */
package io.papermc.paper.threadedregions.scheduler;

public final class ScheduledTask {
}
