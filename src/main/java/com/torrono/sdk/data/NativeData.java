/*
 * Plain holder for native ad fields, each read and written through a getter and setter with no
 * checks or defaults. The picture and video reuse the response types Image and Video, while the
 * icon and button text are plain strings.
 */
package com.torrono.sdk.data;

import com.torrono.sdk.response.Image;
import com.torrono.sdk.response.Video;

public class NativeData {
   private String desc;
   private String unitId;
   private String appIcon;
   private String adBtn;
   /**
    * A single Image, while AdContent holds a list of them.
    */
   private Image image;
   private String title;
   private Video video;

   public String getAdBtn() {
      return adBtn;
   }

   public String getAppIcon() {
      return appIcon;
   }

   public String getDesc() {
      return desc;
   }

   public Image getImage() {
      return image;
   }

   public String getTitle() {
      return title;
   }

   public String getUnitId() {
      return unitId;
   }

   public Video getVideo() {
      return video;
   }

   public void setAdBtn(String adBtn) {
      this.adBtn = adBtn;
   }

   public void setAppIcon(String appIcon) {
      this.appIcon = appIcon;
   }

   public void setDesc(String desc) {
      this.desc = desc;
   }

   public void setImage(Image image) {
      this.image = image;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public void setUnitId(String unitId) {
      this.unitId = unitId;
   }

   public void setVideo(Video video) {
      this.video = video;
   }
}
