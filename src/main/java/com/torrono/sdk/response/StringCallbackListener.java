/*
 * Receives a request's outcome: the response text, or the exception that failed it.
 */
package com.torrono.sdk.response;

public interface StringCallbackListener {
   void onSuccess(String response);

   void onError(Exception error);
}
