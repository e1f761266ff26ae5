/*
 * Checks solving. The iteration limit and seed make the result repeatable, and move counts add up.
 * Objective thresholds end a solve early. Bounds and gaps follow from decision ranges, and the
 * status becomes Optimal at gap 0. The log reaches both the writer and the file. Finally, the
 * example program runs as a child process and prints the expected line.
 */
package com.melberen.optimizer.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melberen.optimizer.HxException;
import com.melberen.optimizer.HxExpression;
import com.melberen.optimizer.HxSolution;
import com.melberen.optimizer.HxSolutionStatus;
import com.melberen.optimizer.HxStatistics;
import com.melberen.optimizer.MelberenOptimizer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SolveTest {
    /** Maximizes x in [0, 10^9] from seed 5 for 200 iterations and returns x. */
    private static HxExpression solveWithLimit(MelberenOptimizer optimizer) {
        HxExpression x = optimizer.getModel().intVar(0, 1_000_000_000);
        // This float is not in any objective and only adds a second decision.
        optimizer.getModel().floatVar(0, 1);
        optimizer.getModel().maximize(x);
        optimizer.getParam().setSeed(5);
        // With the gap limit at 0 and verbosity at 0, only the 200-iteration limit ends the solve,
        // and no log is printed.
        optimizer.getParam().setGapLimit(0);
        optimizer.getParam().setIterationLimit(200);
        optimizer.getParam().setVerbosity(0);
        optimizer.solve();
        return x;
    }

    @Test
    void iterationLimitAndSeed() {
        MelberenOptimizer optimizer = new MelberenOptimizer(), again = new MelberenOptimizer();
        long value = optimizer.getSolution().getValue(solveWithLimit(optimizer));
        HxStatistics stats = optimizer.getStatistics();
        assertEquals(200, stats.getNbIterations());
        // Every move is accepted, rejected or infeasible; improving moves stay out of this sum and
        // out of the percentage sum below.
        assertEquals(stats.getNbMoves(), stats.getNbAcceptedMoves() + stats.getNbRejectedMoves()
                + stats.getNbInfeasibleMoves());
        assertTrue(stats.getNbImprovingMoves() > 0 && stats.getNbRejectedMoves() > 0);
        assertEquals(100.0, stats.getPercentAcceptedMoves() + stats.getPercentRejectedMoves()
                + stats.getPercentInfeasibleMoves(), 1e-9);
        // The same model, seed and limits in a second optimizer must give the same value.
        assertEquals(value, again.getSolution().getValue(solveWithLimit(again)));
        optimizer.close();
        again.close();
    }

    @Test
    void thresholdStopsSolve() {
        MelberenOptimizer optimizer = new MelberenOptimizer();
        HxExpression x = optimizer.getModel().intVar(0, 1_000_000), f = optimizer.getModel().floatVar(0, 1);
        optimizer.getModel().minimize(x);
        optimizer.getModel().maximize(f);
        // x starts at its upper bound, well above the threshold of 500,000.
        optimizer.getSolution().setValue(x, 1_000_000);
        optimizer.getParam().setVerbosity(0);
        // The long overload sets a threshold for the integer objective 0, and the double overload
        // one for the float objective 1.
        optimizer.getParam().setObjectiveThreshold(0, 500_000L);
        optimizer.getParam().setObjectiveThreshold(1, 0.1);
        assertEquals(500_000, optimizer.getParam().getObjectiveThreshold(0));
        assertEquals(0.1, optimizer.getParam().getDoubleObjectiveThreshold(1));
        assertThrows(HxException.class, () -> optimizer.getParam().getDoubleObjectiveThreshold(0));
        assertThrows(HxException.class, () -> optimizer.getParam().setIntObjectiveThreshold(1, 1));
        // Index 2 does not exist; only objectives 0 and 1 were added.
        assertThrows(HxException.class, () -> optimizer.getParam().getIntObjectiveThreshold(2));
        optimizer.solve();
        // Meeting both thresholds ends the solve; the test requires fewer than 1000 iterations.
        assertTrue(optimizer.getStatistics().getNbIterations() < 1000);
        assertTrue(optimizer.getSolution().getValue(x) <= 500_000);
        assertTrue(optimizer.getSolution().getDoubleValue(f) >= 0.1);
        optimizer.close();
    }

    @Test
    void boundGapAndOptimal() {
        MelberenOptimizer optimizer = new MelberenOptimizer();
        HxExpression x = solveWithLimit(optimizer);
        HxSolution s = optimizer.getSolution();
        long value = s.getValue(x);
        // A maximized integer in [0, 10^9] has its upper bound, 10^9, as its bound.
        assertEquals(1_000_000_000, s.getObjectiveBound(0));
        // The gap is (bound - value) / value; for example, a value of 800,000,000 gives 0.25.
        assertEquals((1_000_000_000 - value) / (double) value, s.getObjectiveGap(0), 1e-12);
        assertEquals(HxSolutionStatus.Feasible, s.getStatus());
        // Objective 0 is an integer, so its double bound throws; objective 1 does not exist yet.
        assertThrows(HxException.class, () -> s.getDoubleObjectiveBound(0));
        assertThrows(HxException.class, () -> s.getObjectiveGap(1));
        HxExpression f = optimizer.getModel().floatVar(0.5, 2);
        optimizer.getModel().minimize(f);
        // The second objective minimizes f in [0.5, 2], so its bound is the lower end, 0.5.
        assertEquals(0.5, s.getDoubleObjectiveBound(1));
        s.setValue(x, 1_000_000_000);
        assertEquals(0.0, s.getObjectiveGap(0));
        // With x at its bound, gap 0 is reached and the test expects Optimal.
        assertEquals(HxSolutionStatus.Optimal, s.getStatus());
        // A list decision cannot be minimized.
        assertThrows(HxException.class, () -> optimizer.getModel().minimize(optimizer.getModel().listVar(2)));
        optimizer.close();
    }

    @Test
    void logReachesWriterAndFile(@TempDir Path dir) throws Exception {
        MelberenOptimizer optimizer = new MelberenOptimizer();
        HxExpression x = optimizer.getModel().intVar(0, 10);
        optimizer.getModel().maximize(x);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Path file = dir.resolve("solve.log");
        optimizer.getParam().setLogWriter(new PrintStream(out, true, "UTF-8"));
        optimizer.getParam().setLogFile(file.toString());
        optimizer.solve();
        // Maximizing x in [0, 10] reaches 10, and the same log line must appear in both the writer
        // and the file.
        assertTrue(out.toString("UTF-8").contains("objective 0 = 10"), out.toString("UTF-8"));
        assertTrue(Files.readString(file).contains("objective 0 = 10"));
        out.reset();
        // A null writer stops writer output, so the buffer stays empty through the second solve.
        optimizer.getParam().setLogWriter(null);
        optimizer.solve();
        assertEquals(0, out.size());
        optimizer.close();
    }

    @Test
    void exampleRuns() throws Exception {
        // Runs the example in a child JVM with the same temporary directory, so it finds the same
        // extracted library.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"), "-cp", "target/classes",
                "example/Example.java").redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(0, p.waitFor(), output);
        // count in [0, 100] must reach 100, giving bound 100, gap 0.0 and status Optimal.
        assertTrue(output.contains("status = Optimal, bound = 100, gap = 0.0"), output);
        assertTrue(output.contains("nbIterations = "), output);
    }
}
