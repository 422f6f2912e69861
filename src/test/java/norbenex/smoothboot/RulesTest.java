/*
 * Pins the numeric rules of SmoothBoot's decision classes by calling them directly with chosen
 * inputs, apart from any server. Burden detection, mode downgrading and thread priority are pure
 * calls on fresh objects. The live-burden test writes LiveMonitor's private fields by reflection,
 * because they are otherwise filled only by live measurement. The last test hands DashboardHandler
 * a click from an unrelated chest.
 */
package norbenex.smoothboot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryView;
import org.junit.jupiter.api.Test;

/** The rules that the boot tweaks, the live monitor and the dashboard rest on. */
class RulesTest {
    private final Logger log = Logger.getAnonymousLogger();

    @Test
    void burdenFromCoresMemoryAndPlugins() {
        BurdenDetector detector = new BurdenDetector(log);
        assertEquals(BurdenLevel.HEAVY_LOAD, detector.detectLevel(3, 16384, 0));
        assertEquals(BurdenLevel.HEAVY_LOAD, detector.detectLevel(16, 3072, 0));
        assertEquals(BurdenLevel.HEAVY_LOAD, detector.detectLevel(16, 16384, 61));
        assertEquals(BurdenLevel.NORMAL, detector.detectLevel(6, 16384, 0));
        assertEquals(BurdenLevel.NORMAL, detector.detectLevel(16, 6144, 0));
        assertEquals(BurdenLevel.NORMAL, detector.detectLevel(16, 16384, 31));
        // Paired with the three NORMAL cases above, this fixes each boundary: 6 vs 7 for the first
        // argument, 6144 vs 6145 for the second, and 31 vs 30 for the third.
        assertEquals(BurdenLevel.LOW, detector.detectLevel(7, 6145, 30));
    }

    @Test
    void unsafeModesAreDowngraded() {
        BurdenDetector detector = new BurdenDetector(log);
        assertEquals(BootMode.NORMAL, detector.resolveSafeMode(BootMode.AGGRESSIVE, 4, BurdenLevel.NORMAL));
        assertEquals(BootMode.MEDIUM, detector.resolveSafeMode(BootMode.AGGRESSIVE, 2, BurdenLevel.LOW));
        // Under HEAVY_LOAD with 5 as the second argument, AGGRESSIVE is kept unchanged.
        assertEquals(BootMode.AGGRESSIVE, detector.resolveSafeMode(BootMode.AGGRESSIVE, 5, BurdenLevel.HEAVY_LOAD));
        // With NORMAL under HEAVY_LOAD, 3 downgrades to LOW while 4 keeps NORMAL, so 4 is the
        // lowest value that keeps it.
        assertEquals(BootMode.LOW, detector.resolveSafeMode(BootMode.NORMAL, 3, BurdenLevel.HEAVY_LOAD));
        assertEquals(BootMode.NORMAL, detector.resolveSafeMode(BootMode.NORMAL, 4, BurdenLevel.HEAVY_LOAD));
    }

    @Test
    void threadPriorityByModeBurdenAndCores() {
        ThreadTweak tweak = new ThreadTweak(log);
        // Every expected value falls between 5 and 10, and 10 is Java's Thread.MAX_PRIORITY.
        assertEquals(10, tweak.calculatePriority(BootMode.AGGRESSIVE, BurdenLevel.LOW, 8));
        assertEquals(8, tweak.calculatePriority(BootMode.AGGRESSIVE, BurdenLevel.NORMAL, 4));
        assertEquals(7, tweak.calculatePriority(BootMode.AGGRESSIVE, BurdenLevel.LOW, 2));
        // Either 2 cores or HEAVY_LOAD caps AGGRESSIVE at 7, the same as NORMAL with LOW burden
        // and 8 cores.
        assertEquals(7, tweak.calculatePriority(BootMode.AGGRESSIVE, BurdenLevel.HEAVY_LOAD, 8));
        assertEquals(7, tweak.calculatePriority(BootMode.NORMAL, BurdenLevel.LOW, 8));
        assertEquals(6, tweak.calculatePriority(BootMode.MEDIUM, BurdenLevel.LOW, 8));
        assertEquals(5, tweak.calculatePriority(BootMode.LOW, BurdenLevel.LOW, 8));
    }

    @Test
    void liveBurdenFromTpsAndCpu() throws Exception {
        LiveMonitor monitor = new LiveMonitor(new SmoothBoot());
        // A monitor that has not measured anything yet reports HEALTHY.
        assertEquals("HEALTHY", monitor.getLiveBurden());
        set(monitor, "currentTps", 18.0);
        assertEquals("MODERATE STRESS", monitor.getLiveBurden());
        set(monitor, "currentTps", 20.0);
        set(monitor, "cpuUsage", 75.0);
        // TPS is put back to 20 first, so the CPU value of 75 alone gives the stress.
        assertEquals("MODERATE STRESS", monitor.getLiveBurden());
        set(monitor, "currentTps", 14.9);
        // CPU is still 75 here, so the critical TPS of 14.9 outranks the moderate CPU result.
        assertEquals("EXTREME LAG (CRITICAL)", monitor.getLiveBurden());
        set(monitor, "currentTps", 20.0);
        set(monitor, "cpuUsage", 91.0);
        assertEquals("EXTREME LAG (CRITICAL)", monitor.getLiveBurden());
    }

    /**
     * Writes the field whatever its access; setDouble requires it to be declared as a primitive
     * double.
     */
    private static void set(LiveMonitor monitor, String field, double value) throws Exception {
        Field f = LiveMonitor.class.getDeclaredField(field);
        f.setAccessible(true);
        f.setDouble(monitor, value);
    }

    @Test
    void clicksInOtherInventoriesAreLeftAlone() {
        InventoryClickEvent event = new InventoryClickEvent(new InventoryView(Bukkit.createInventory(null, 9, "Chest")));
        // Because all three constructor arguments are null, onClick has to reject the foreign view
        // before it uses any of them, or the test fails with a NullPointerException.
        new DashboardHandler(null, null, null).onClick(event);
        assertFalse(event.isCancelled());
    }
}
