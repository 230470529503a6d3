/*
 * Holds a response's list of ad contents; the list is null until set.
 */
package com.torrono.sdk.response;

import java.util.List;

public class AdResponse {
   public List<AdContent> ads;
}
