package com.mivorio.dev603083.app646781;

import android.os.AsyncTask;

/**
 * A background fetch for the track info dialog. The screen keeps the running one so it can
 * cancel it when the progress dialog is cancelled or the screen goes away.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
