/*
 * Builds a model with one integer, float, interval and list decision and maximizes the integer.
 * Sets the seed, iteration limit and a standard-output log writer, puts one element in the list,
 * then solves. Afterwards it prints the values, the status, bound and gap of objective 0, and the
 * statistics.
 */
import com.melberen.optimizer.HxExpression;
import com.melberen.optimizer.HxInterval;
import com.melberen.optimizer.HxModel;
import com.melberen.optimizer.HxSolution;
import com.melberen.optimizer.MelberenOptimizer;

/**
 * Builds a small model, maximizes one objective and prints the solution and statistics.
 * Run after the build: java -cp target/melberen-optimizer.jar example/Example.java
 */
public class Example {
    public static void main(String[] args) {
        MelberenOptimizer optimizer = new MelberenOptimizer();
        HxModel model = optimizer.getModel();
        HxExpression count = model.intVar(0, 100);
        HxExpression ratio = model.floatVar(0.0, 1.0);
        HxExpression slot = model.intervalVar(0, 24);
        HxExpression order = model.listVar(5);
        model.maximize(count);

        optimizer.getParam().setSeed(7);
        optimizer.getParam().setIterationLimit(1000);
        optimizer.getParam().setLogWriter(System.out);
        HxSolution solution = optimizer.getSolution();
        // The list starts empty, and solve works from the current solution, so element 3 is the
        // list's starting value.
        solution.getCollectionValue(order).add(3);
        optimizer.solve();

        HxInterval interval = solution.getIntervalValue(slot);
        System.out.println("count = " + solution.getValue(count) + ", ratio = " + solution.getDoubleValue(ratio)
                + ", slot = [" + interval.getStart() + ", " + interval.getEnd() + "]"
                + ", order size = " + solution.getCollectionValue(order).count());
        // With count at its upper bound 100, the gap is (100 - 100) / 100 = 0.0 and the status is
        // Optimal, as SolveTest expects.
        System.out.println("status = " + solution.getStatus() + ", bound = " + solution.getObjectiveBound(0)
                + ", gap = " + solution.getObjectiveGap(0));
        System.out.print(optimizer.getStatistics());
        // Also frees the native log hook made by setLogWriter above.
        optimizer.close();
    }
}
