package com.melnolin.hasansadik;

final class ResourceIds
{
  static final class styleable
  {
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
  }
}
