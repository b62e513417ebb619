/*
 * Turns a u<Bitmap> into a u<BitmapDrawable> by passing the Resources kept at construction,
 * together with each input, to s.a.
 */
package com.bumptech.glide.load.resource.e;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.h.j;
import com.bumptech.glide.load.engine.u;
import com.bumptech.glide.load.h;
import com.bumptech.glide.load.resource.bitmap.s;

public class b_2 implements e<Bitmap, BitmapDrawable> {
   private final Resources a;

   public b_2(Resources res) {
      // The Resources passed in is stored only after going through j.a.
      this.a = j.a(res);
   }

   @Override
   public u<BitmapDrawable> a(u<Bitmap> toTranscode, h options) {
      return s.a(this.a, toTranscode);
   }
}
