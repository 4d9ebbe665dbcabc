package com.pelvonix.android.jottmessenger.util;

import android.os.AsyncTask;

/** An AsyncTask whose runs queue one after another: execute() uses AsyncTask's serial executor. */
public abstract class SeqAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
