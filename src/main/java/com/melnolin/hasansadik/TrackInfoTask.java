/*
 * Adds nothing to AsyncTask except fixing the progress type to Void.
 */
package com.melnolin.hasansadik;

import android.os.AsyncTask;

abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
