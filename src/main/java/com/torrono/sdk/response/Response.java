/*
 * Generic envelope: a status code, a message and a typed data payload.
 */
package com.torrono.sdk.response;

public class Response <T> {
   public int status;
   public String msg;
   public T data;
}
