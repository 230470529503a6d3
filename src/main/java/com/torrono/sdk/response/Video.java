/*
 * Video asset: its URL, size, duration and dimensions, a button jump type, and several lists of
 * impression tracker URLs.
 */
package com.torrono.sdk.response;

import java.util.List;

public class Video {
   public String url;
   public int size;
   public int duration;
   public int w;
   public int h;

   public int adBtnJumpType;

   public List<String> imp_trackers;
   public List<String> imp2_trackers;
   public List<String> imp5_trackers;
   public List<String> imp7_trackers;
   public List<String> impf_trackers;
}
