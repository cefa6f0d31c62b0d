/*
 * Callbacks for sync progress, completion and errors, plus a query for whether an error already
 * occurred.
 */
package com.zenvevia.amp.lib.sync;

public interface LoadingDelegate {

    void finishedLoading();

    boolean hadError();

    void handleError();

    void updateWebservice(int progress, int max);

}
