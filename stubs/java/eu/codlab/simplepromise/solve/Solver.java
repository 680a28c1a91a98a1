// Stand-in for the simplepromise library: settles a Promise.
package eu.codlab.simplepromise.solve;

public interface Solver<T> {
    void resolve(T result);

    void reject(Throwable error);
}
