/*
 * Groups static one-line wrappers around newer Android framework calls for fonts, text shaping,
 * job scheduling and surface transactions; each method only forwards its arguments.
 */
package com.renridor.flutter_singbox;

import android.app.job.JobInfo;
import android.graphics.Paint;
import android.graphics.fonts.Font;
import android.graphics.text.PositionedGlyphs;
import android.graphics.text.TextRunShaper;
import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;

public abstract class PlatformApi {
   public static Font.Builder newFontBuilder(Font font) {
      return new Font.Builder(font);
   }

   public static Font getFirstFont(PositionedGlyphs positionedGlyphs) {
      // Takes the font of the first shaped glyph, such as the space run built by shapeSpace.
      return positionedGlyphs.getFont(0);
   }

   // Shapes a single space to obtain the font the paint resolves to.
   public static PositionedGlyphs shapeSpace(Paint paint) {
      // Arguments: text " ", start 0, count 1, context 0 to 1, origin (0,0), not right-to-left.
      return TextRunShaper.shapeTextRun(" ", 0, 1, 0, 1, 0.0f, 0.0f, false, paint);
   }

   public static void setExpedited(JobInfo.Builder builder) {
      builder.setExpedited(true);
   }

   public static void applyTransactionOnDraw(AttachedSurfaceControl attachedSurfaceControl, SurfaceControl.Transaction transaction) {
      // The transaction is applied together with the next drawn frame.
      attachedSurfaceControl.applyTransactionOnDraw(transaction);
   }
}
