package com.jalterix.meditasimusikaudio;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups (stream statistics, asset tags, file tags). A screen keeps the running
 * one in a single field and cancels it when the progress dialog is cancelled or the screen goes away.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
