// Stand-in for the simplepromise library: a step run on a Promise's result.
package eu.codlab.simplepromise.solve;

public interface PromiseExec<T, R> {
    void onCall(T result, Solver<R> solver);
}
