/*
 * Checks the parameter and statistics attribute sets. Typed parameter setters read back, names can
 * be set and read directly, and toString prints "name = value" lines. It also checks that close
 * invalidates every object taken from the optimizer, and that the native library is found in an
 * extracted file under the temporary directory.
 */
package com.melberen.optimizer.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melberen.optimizer.HxException;
import com.melberen.optimizer.HxParam;
import com.melberen.optimizer.HxSolution;
import com.melberen.optimizer.HxStatistics;
import com.melberen.optimizer.MelberenOptimizer;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class CoreTest {
    @Test
    void typedParametersReadBack() {
        MelberenOptimizer optimizer = new MelberenOptimizer();
        HxParam p = optimizer.getParam();
        p.setSeed(1);
        p.setNbThreads(2);
        p.setNbDisplayedObjectives(3);
        p.setNbDisplayedViolatedConstraints(4);
        p.setWarningLevel(5);
        p.setTimeLimit(6);
        p.setVerbosity(7);
        p.setTimeBetweenDisplays(8);
        p.setTimeBetweenTicks(9);
        // 10^10 does not fit in an int, so these two limits are long-typed.
        p.setIterationLimit(10_000_000_000L);
        p.setIterationBetweenTicks(11_000_000_000L);
        p.setGapLimit(0.25);
        p.setLogFile("run.log");
        assertEquals(1, p.getSeed());
        assertEquals(2, p.getNbThreads());
        assertEquals(3, p.getNbDisplayedObjectives());
        assertEquals(4, p.getNbDisplayedViolatedConstraints());
        assertEquals(5, p.getWarningLevel());
        assertEquals(6, p.getTimeLimit());
        assertEquals(7, p.getVerbosity());
        assertEquals(8, p.getTimeBetweenDisplays());
        assertEquals(9, p.getTimeBetweenTicks());
        assertEquals(10_000_000_000L, p.getIterationLimit());
        assertEquals(11_000_000_000L, p.getIterationBetweenTicks());
        assertEquals(0.25, p.getGapLimit());
        assertEquals("run.log", p.getLogFile());
        // The log file name must not be null.
        assertThrows(HxException.class, () -> p.setLogFile(null));
        optimizer.close();
    }

    @Test
    void advancedParamsByName() {
        MelberenOptimizer optimizer = new MelberenOptimizer();
        HxParam p = optimizer.getParam();
        // Named access reaches the same attributes as the typed setters, so "seed" here is the
        // seed parameter.
        p.setAdvancedParam("seed", 42);
        p.setAdvancedParam("gapLimit", 0.5);
        p.setAdvancedParam("logFile", "a.log");
        assertEquals(42, p.getAdvancedParam("seed"));
        // The default is returned only when the name is undefined; here 42 wins.
        assertEquals(42, p.getAdvancedParam("seed", 9));
        assertEquals(0.5, p.getAdvancedParam("gapLimit", 9.0));
        assertEquals("a.log", p.getAdvancedParam("logFile", "none"));

        // Setting an unknown name with any type is silently ignored and does not throw.
        p.setAdvancedParam("noSuchParam", 1);
        p.setAdvancedParam("noSuchParam", 1.0);
        p.setAdvancedParam("noSuchParam", "x");
        // Reading an unknown name gives 0, or the default supplied by the caller.
        assertEquals(0, p.getAdvancedParam("noSuchParam"));
        assertEquals(9, p.getAdvancedParam("noSuchParam", 9));
        assertEquals(9.0, p.getAdvancedParam("noSuchParam", 9.0));
        assertEquals("none", p.getAdvancedParam("noSuchParam", "none"));

        // A defined name read or written with another type, and a null name, are errors.
        assertThrows(HxException.class, () -> p.getAdvancedParam("gapLimit"));
        assertThrows(HxException.class, () -> p.setAdvancedParam("seed", 1.5));
        assertThrows(HxException.class, () -> p.getAdvancedParam(null));
        optimizer.close();
    }

    @Test
    void toStringListsAttributes() {
        MelberenOptimizer optimizer = new MelberenOptimizer();
        optimizer.getParam().setSeed(3);
        optimizer.getParam().setGapLimit(0.5);
        // One line per attribute, in the form "name = value" plus a newline; the double 0.5 prints
        // as "0.5".
        assertTrue(optimizer.getParam().toString().contains("seed = 3\n"));
        assertTrue(optimizer.getParam().toString().contains("gapLimit = 0.5\n"));
        HxStatistics stats = optimizer.getStatistics();
        assertTrue(stats.toString().contains("nbIterations = 0\n"));
        assertTrue(stats.toString().contains("percentAcceptedMoves = 0\n"));
        // Before any solve, every count, percentage and the running time are 0.
        assertEquals(0, stats.getRunningTime());
        assertEquals(0, stats.getNbIterations());
        assertEquals(0, stats.getNbMoves() + stats.getNbAcceptedMoves() + stats.getNbImprovingMoves()
                + stats.getNbRejectedMoves() + stats.getNbInfeasibleMoves());
        assertEquals(0, stats.getPercentAcceptedMoves() + stats.getPercentImprovingMoves()
                + stats.getPercentRejectedMoves() + stats.getPercentInfeasibleMoves());
        optimizer.close();
    }

    @Test
    void closeInvalidatesEverything() {
        MelberenOptimizer optimizer = new MelberenOptimizer();
        HxParam param = optimizer.getParam();
        HxSolution solution = optimizer.getSolution();
        HxStatistics stats = optimizer.getStatistics();
        // This creates a native log hook, so the close below has a hook to free.
        param.setLogWriter(System.out);
        optimizer.close();
        // The second close must not throw.
        optimizer.close();
        assertThrows(HxException.class, param::getSeed);
        assertThrows(HxException.class, solution::getStatus);
        assertThrows(HxException.class, stats::getNbIterations);
        // Even getModel fails once the optimizer is closed.
        assertThrows(HxException.class, optimizer::getModel);
    }

    @Test
    void nativeLibraryExtractedFromResource() {
        // Creating an optimizer loads the native library.
        new MelberenOptimizer().close();
        Path extracted = Path.of(System.getProperty("java.io.tmpdir"),
                "melberen-java-native-libs-155-20260902", "libmelberen.so");
        assertTrue(Files.isRegularFile(extracted));
        // The library path holds no entry for the library, so loading cannot have depended on it.
        assertTrue(!System.getProperty("java.library.path").contains("melberen"));
    }
}
