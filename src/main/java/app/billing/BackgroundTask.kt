package app.billing

import android.os.AsyncTask

// Work done off the main thread, its result handed to onPostExecute on the main thread
@Suppress("DEPRECATION")
abstract class BackgroundTask<Params, Progress, Result> : AsyncTask<Params, Progress, Result>()
