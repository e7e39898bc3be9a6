package com.mivorio.dev413647.app993834;

import android.os.AsyncTask;

/**
 * The base of the loaders that fetch a track's info off the main thread. A screen keeps the one
 * running so it can cancel it when the "getting track info" dialog goes away.
 */
public abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
