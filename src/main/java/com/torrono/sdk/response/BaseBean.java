/*
 * Holds a log upload ratio, which may be null, and a compression string.
 */
package com.torrono.sdk.response;

public class BaseBean {

   public Float uploadLogRatio;

   public String compression;

}
