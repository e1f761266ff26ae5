/*
 * Checks list decisions and array values in a solution. It covers adding, reading and clearing
 * list elements, and that array views go stale after any solution change. It also checks that only
 * list decisions give collections, and that repeated or out-of-range elements violate the list.
 */
package com.melberen.optimizer.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melberen.optimizer.HxArray;
import com.melberen.optimizer.HxCollection;
import com.melberen.optimizer.HxException;
import com.melberen.optimizer.HxExpression;
import com.melberen.optimizer.HxSolution;
import com.melberen.optimizer.HxSolutionStatus;
import com.melberen.optimizer.MelberenOptimizer;
import org.junit.jupiter.api.Test;

class CollectionTest {
    @Test
    void listAddGetClear() {
        MelberenOptimizer optimizer = new MelberenOptimizer();
        HxExpression list = optimizer.getModel().listVar(5);
        HxCollection c = optimizer.getSolution().getCollectionValue(list);
        assertEquals(0, c.count());
        c.add(3);
        c.add(1);
        assertEquals(2, c.count());
        assertEquals(3, c.get(0));
        assertEquals(1, c.get(1));
        // Position 2 is past the end of a two-element list.
        assertThrows(HxException.class, () -> c.get(2));
        c.clear();
        assertEquals(0, c.count());
        optimizer.close();
    }

    @Test
    void arrayFollowsOperandsAndGoesStale() {
        MelberenOptimizer optimizer = new MelberenOptimizer();
        HxExpression x = optimizer.getModel().intVar(0, 10), f = optimizer.getModel().floatVar(0, 1);
        HxExpression list = optimizer.getModel().listVar(5), a = optimizer.getModel().array(x, f);
        HxSolution s = optimizer.getSolution();
        HxCollection c = s.getCollectionValue(list);
        HxArray before = s.getArrayValue(a);
        assertEquals(2, before.count());
        assertEquals(0, before.getIntValue(0));
        // Position 1 holds the float operand, so an integer read fails; position 2 is past the
        // end.
        assertThrows(HxException.class, () -> before.getIntValue(1));
        assertThrows(HxException.class, () -> before.getDoubleValue(2));
        s.setValue(x, 6);
        s.setValue(f, 0.5);
        // Any change to the solution invalidates array views taken before it.
        assertThrows(HxException.class, before::count);
        c.add(2);
        // The collection view taken before setValue still works, unlike the array view.
        assertEquals(2, c.get(0));
        HxArray after = s.getArrayValue(a);
        assertEquals(6, after.getIntValue(0));
        assertEquals(0.5, after.getDoubleValue(1));
        c.clear();
        // Clearing the list also invalidates array views, even though this array does not contain
        // the list.
        assertThrows(HxException.class, after::count);
        HxArray cleared = s.getArrayValue(a);
        s.clear();
        assertThrows(HxException.class, cleared::count);
        // After clear, x is back at 0, its lower bound.
        assertEquals(0, s.getArrayValue(a).getIntValue(0));
        optimizer.close();
    }

    @Test
    void onlyListDecisionsHaveCollections() {
        MelberenOptimizer optimizer = new MelberenOptimizer();
        HxExpression x = optimizer.getModel().intVar(0, 10), a = optimizer.getModel().array(x);
        assertThrows(HxException.class, () -> optimizer.getSolution().getCollectionValue(x));
        assertThrows(HxException.class, () -> optimizer.getSolution().getCollectionValue(a));
        // An array is not a decision, so it cannot be set.
        assertThrows(HxException.class, () -> optimizer.getSolution().setValue(a, 1));
        optimizer.close();
    }

    @Test
    void listWithRepeatOrOutOfRangeIsViolated() {
        MelberenOptimizer optimizer = new MelberenOptimizer();
        HxExpression list = optimizer.getModel().listVar(3);
        HxSolution s = optimizer.getSolution();
        HxCollection c = s.getCollectionValue(list);
        c.add(1);
        c.add(2);
        assertEquals(HxSolutionStatus.Feasible, s.getStatus());
        c.add(1);
        // Element 1 appears twice, which violates the list and makes the status Infeasible.
        assertTrue(s.isViolated(list));
        assertEquals(HxSolutionStatus.Infeasible, s.getStatus());
        c.clear();
        // For listVar(3) the allowed elements are 0 to 2, so 3 is out of range.
        c.add(3);
        assertTrue(s.isViolated(list));
        optimizer.close();
    }
}
