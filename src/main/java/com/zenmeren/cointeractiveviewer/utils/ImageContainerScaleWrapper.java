/*
 * Wraps an image container so that its reported width and height are multiplied by a fixed scale,
 * while keeping the source's path and fill flag. The scale travels through Android parcelling,
 * written after the base container's fields.
 */
package com.zenmeren.cointeractiveviewer.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenmeren.cointeractiveviewer.model.ImageContainer;

public class ImageContainerScaleWrapper extends ImageContainer {

  private float scale;

  /**
   * Used by CREATOR, which fills every field from the parcel right after construction.
   */
  private ImageContainerScaleWrapper(){}

  public ImageContainerScaleWrapper(ImageContainer imageContainer, float scale) {
    this.setPath(imageContainer.getPath());
    this.setFillContainer(imageContainer.isFillContainer());
    this.scale = scale;
  }

  @Override
  public Integer getWidth() {
    // Rounds the base width times the scale; e.g. a base width of 300 at scale 0.5 gives 150.
    return Math.round(super.getWidth()*scale);
  }

  @Override
  public Integer getHeight() {
    return Math.round(super.getHeight()*scale);
  }

  public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

    @Override
    public ImageContainerScaleWrapper createFromParcel(Parcel in) {
      ImageContainerScaleWrapper wrapper= new ImageContainerScaleWrapper();
      wrapper.readFromParcel(in);
      return wrapper;
    }

    @Override
    public Object[] newArray(int size) {
      return new ImageContainerScaleWrapper[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    // The scale is written after the base fields, matching the order readFromParcel reads them
    // back; changing one side alone would misread the parcel.
    dest.writeFloat(scale);
  }

  @Override
  protected void readFromParcel(Parcel in){
    super.readFromParcel(in);
    scale = in.readFloat();
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
