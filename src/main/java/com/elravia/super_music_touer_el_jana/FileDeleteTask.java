package com.elravia.super_music_touer_el_jana;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file in the background and reports the result on the main thread. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
  /** Told whether the file was deleted. */
  interface DeleteCallback {
    void onDeleted(boolean success);
  }

  private final DeleteCallback callback;

  FileDeleteTask(DeleteCallback cb) {
    callback = cb;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean result) {
    callback.onDeleted(result);
  }
}
