package com.torrono.sdk.response;

import android.content.Context;
import android.os.Handler;

/**
 * Hands a request's result from the worker thread to the callback on the context's main looper.
 * A null callback drops the result.
 */
public class ResponseCall<T> {
   private final Handler handler;
   private final StringCallbackListener callback;

   public ResponseCall(Context context, StringCallbackListener callback) {
      // Bound to the main looper, so callbacks run there, never on the worker thread.
      this.handler = new Handler(context.getMainLooper());
      this.callback = callback;
   }

   public void doSuccess(StringBuffer buffer) {
      // The buffer is turned into text on the worker thread, before the post.
      final String response = buffer.toString();
      if (callback != null) {
         handler.post(() -> callback.onSuccess(response));
      }
   }

   public void doFail(Exception error) {
      // The error reaches the callback unchanged.
      if (callback != null) {
         handler.post(() -> callback.onError(error));
      }
   }
}
