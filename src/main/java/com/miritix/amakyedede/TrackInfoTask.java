package com.miritix.amakyedede;

import android.os.AsyncTask;

/**
 * A track info lookup: MetadataFetchTask for a live stream, FileMetadataTask and
 * AssetMetadataTask for a file or an asset. The screens keep the running one and stop it with
 * cancel(true). Each subclass delivers its result in onPostExecute, so on the main thread, and a
 * cancelled task delivers nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
