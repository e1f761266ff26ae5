/*
 * Checks reading and writing decision values through the solution, and how the status follows
 * them. The status moves between Feasible, Infeasible and Inconsistent, NaN counts as undefined,
 * and expressions from another optimizer or of the wrong kind are rejected.
 */
package com.melberen.optimizer.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melberen.optimizer.HxException;
import com.melberen.optimizer.HxExpression;
import com.melberen.optimizer.HxInterval;
import com.melberen.optimizer.HxModel;
import com.melberen.optimizer.HxSolution;
import com.melberen.optimizer.HxSolutionStatus;
import com.melberen.optimizer.MelberenOptimizer;
import org.junit.jupiter.api.Test;

class SolutionTest {
    @Test
    void valuesReadBack() {
        MelberenOptimizer optimizer = new MelberenOptimizer();
        HxModel model = optimizer.getModel();
        HxExpression x = model.intVar(0, 10), f = model.floatVar(0, 1), i = model.intervalVar(0, 20);
        HxSolution s = optimizer.getSolution();
        // A new integer decision in [0, 10] starts at 0.
        assertEquals(0, s.getValue(x));
        s.setValue(x, 4);
        s.setValue(f, 0.5);
        s.setValue(i, new HxInterval(2, 6));
        assertEquals(4, s.getIntValue(x));
        assertEquals(0.5, s.getDoubleValue(f));
        assertEquals(6, s.getIntervalValue(i).getEnd());
        // The typed setters and getters act like the overloaded setValue and getValue.
        s.setIntValue(x, 7);
        s.setDoubleValue(f, 0.25);
        s.setIntervalValue(i, new HxInterval(3, 9));
        assertEquals(7, s.getValue(x));
        assertEquals(0.25, s.getDoubleValue(f));
        assertEquals(3, s.getIntervalValue(i).getStart());
        assertEquals(9, s.getIntervalValue(i).getEnd());
        optimizer.close();
    }

    @Test
    void statusFollowsValues() {
        MelberenOptimizer optimizer = new MelberenOptimizer();
        HxExpression x = optimizer.getModel().intVar(1, 10), i = optimizer.getModel().intervalVar(0, 20);
        HxSolution s = optimizer.getSolution();
        assertEquals(HxSolutionStatus.Feasible, s.getStatus());
        // 11 is above the upper bound 10, so x is violated and the status is Infeasible.
        s.setValue(x, 11);
        assertTrue(s.isViolated(x));
        assertEquals(HxSolutionStatus.Infeasible, s.getStatus());
        s.clear();
        // clear resets x to its lower bound, 1.
        assertEquals(1, s.getValue(x));
        assertFalse(s.isViolated(x));
        assertEquals(HxSolutionStatus.Feasible, s.getStatus());
        // A start after the end, 5 > 4, violates the interval.
        s.setValue(i, new HxInterval(5, 4));
        assertTrue(s.isViolated(i));
        optimizer.getModel().intVar(5, 1);
        // A decision with lo > hi makes the status Inconsistent, even though the interval is still
        // violated.
        assertEquals(HxSolutionStatus.Inconsistent, s.getStatus());
        optimizer.close();
    }

    @Test
    void nanIsUndefined() {
        MelberenOptimizer optimizer = new MelberenOptimizer();
        HxExpression f = optimizer.getModel().floatVar(0, 1);
        HxSolution s = optimizer.getSolution();
        assertFalse(s.isUndefined(f));
        // NaN makes the float undefined, and the status becomes Infeasible.
        s.setValue(f, Double.NaN);
        assertTrue(s.isUndefined(f));
        assertEquals(HxSolutionStatus.Infeasible, s.getStatus());
        optimizer.close();
    }

    @Test
    void foreignOrWrongKindExpressionsThrow() {
        MelberenOptimizer optimizer = new MelberenOptimizer(), other = new MelberenOptimizer();
        HxExpression x = optimizer.getModel().intVar(0, 10), foreign = other.getModel().intVar(0, 10);
        HxSolution s = optimizer.getSolution();
        // x from the other optimizer is rejected by this solution.
        assertThrows(HxException.class, () -> s.getValue(foreign));
        // A double cannot be written to an integer decision, and an integer decision has no
        // interval value.
        assertThrows(HxException.class, () -> s.setValue(x, 1.5));
        assertThrows(HxException.class, () -> s.getIntervalValue(x));
        optimizer.close();
        other.close();
    }
}
