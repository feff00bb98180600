package com.bramemex.rhomairamamp3;

import android.os.AsyncTask;

/**
 * A track-info lookup that runs in the background and answers its listener on the UI thread. A
 * screen keeps the running one, whatever its kind, to cancel it with cancel(true).
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
}
