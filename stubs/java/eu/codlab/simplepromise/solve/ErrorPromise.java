// Stand-in for the simplepromise library: told when a Promise is rejected.
package eu.codlab.simplepromise.solve;

public interface ErrorPromise {
    void onError(Throwable error);
}
