/*
 * Server load classes from LOW to HEAVY_LOAD, derived from cores, memory and plugins.
 */
package norbenex.smoothboot;

public enum BurdenLevel { LOW, NORMAL, HEAVY_LOAD }
