/*
 * Four boot modes; higher ones pre-warm more classes, and BurdenDetector may downgrade them.
 */
package norbenex.smoothboot;

public enum BootMode {
    LOW,
    MEDIUM,
    NORMAL,
    AGGRESSIVE
}
