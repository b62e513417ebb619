/*
 * Applies a typeface to a MaterialButton through RobotoTypefaces.setUpTypeface, right after the
 * parent constructor runs, using the same context and attributes the button was built with.
 */
package com.devspark.robototextview.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.devspark.robototextview.RobotoTypefaces;
import com.google.android.material.button.MaterialButton;

public class RobotoMaterialButton extends MaterialButton {
   public RobotoMaterialButton(Context context) {
      // Delegates with null attributes, so setUpTypeface receives null attrs for buttons created
      // in code.
      this(context, (AttributeSet)null);
   }

   public RobotoMaterialButton(Context context, AttributeSet attrs) {
      super(context, attrs);
      // isInEditMode is true inside layout editor previews, so typeface setup runs only on a
      // device or emulator.
      if (!this.isInEditMode()) {
         RobotoTypefaces.setUpTypeface(this, context, attrs);
      }

   }

   public RobotoMaterialButton(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      if (!this.isInEditMode()) {
         RobotoTypefaces.setUpTypeface(this, context, attrs);
      }

   }
}
