// Stand-in for the simplepromise library: the body of a new Promise.
package eu.codlab.simplepromise.solve;

public interface PromiseSolver<T> {
    void onCall(Solver<T> solver);
}
