/*
 * Builds key icon paths and draws microphone and burst icons. Each shape is sized by a width and
 * height and centred in a view of vw by vh. The private builders create shapes with the origin at
 * the top left, pointing up. The public methods scale the height, rotate the shape about its own
 * centre, then offset it by half the leftover space. The two draw methods paint straight onto the
 * canvas and return it to its prior transform.
 */
package com.peltatix.magickeyboard2;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class KeyShapes {
  /**
   * An isosceles triangle with its base along the bottom and its apex at the top centre.
   */
  private static Path triangle(int w, int h) {
  	Path path = new Path();
  	path.moveTo(0,h);
	path.lineTo(w,h);
	path.lineTo(w/2,0);
	path.close();
	return path;
  }

  /**
   * The shaft spans the middle third of the width in the lower half, and the head fills the top
   * half.
   */
  private static Path arrowPath(int w, int h) {
  	Path path = new Path();
  	path.moveTo(w/3,h);
	path.lineTo(w*2/3,h);
	path.lineTo(w*2/3,h/2);
	path.lineTo(w,h/2);
	path.lineTo(w/2,0);
	path.lineTo(0,h/2);
	path.lineTo(w/3,h/2);
	path.close();
	return path;
  }
  
  /**
   * The head fills the top 2/5. The shaft runs to 3/4 of the height, then a bottom band widens
   * right to 7/8 of the width.
   */
  private static Path capsPath(int w, int h) {
  	Path path = new Path();
  	path.moveTo(w/3,h);
	path.lineTo(w*7/8,h);
	path.lineTo(w*7/8,h*3/4);
	path.lineTo(w*2/3,h*3/4);
	path.lineTo(w*2/3,h*2/5);
	path.lineTo(w,h*2/5);
	path.lineTo(w/2,0);
	path.lineTo(0,h*2/5);
	path.lineTo(w/3,h*2/5);
	path.close();
	return path;
  }  

  /**
   * Example: w=h=20 in a 60 by 60 view gives h2=24 and an offset of (20,18).
   */
  public static Path arrowUp(int w, int h, int vw, int vh) {
	int h2 = (int)(h*1.2f);
  	Path path = arrowPath(w, h2);
  	path.offset((vw - w)/2, (vh - h2)/2);
	return path;  	
  }

  /**
   * A 180-degree turn about the shape's centre keeps the same bounds, so it uses the same offset
   * as arrowUp.
   */
  public static Path arrowDown(int w, int h, int vw, int vh) {
	int h2 = (int)(h*1.2f);
  	Path path = arrowPath(w, h2);
  	int px = (vw - w)/2;
  	int py = (vh - h2)/2;
  	
	Matrix matrix=new Matrix();
	matrix.preRotate(180,w/2, h2/2);
	path.transform(matrix);
  	path.offset(px,py);
	return path;  	
  }

  /**
   * The caps outline is stretched to 1.4 times the height and turned 270 degrees. offsetY then
   * moves it vertically from centre.
   */
  public static Path shiftArrow(int w, int h, int vw, int vh, int offsetY) {
	int h2 = (int)(h*1.4f);
  	Path path = capsPath(w, h2);
  	int px = (vw - w)/2;
  	int py = (vh - h2)/2 +offsetY;
  	
	Matrix matrix=new Matrix();
	matrix.preRotate(270,w/2, h2/2);
	path.transform(matrix);
  	path.offset(px,py);
	return path;  	
  }
  
  public static Path arrowLeft(int w, int h, int vw, int vh) {
	int h2 = (int)(h*1.2f);
  	Path path = arrowPath(w, h2);
  	int px = (vw - w)/2;
  	int py = (vh - h2)/2;
	Matrix matrix=new Matrix();
	matrix.preRotate(270,w/2, h2/2);
	path.transform(matrix);
  	path.offset(px,py);
	return path;  	
  }

  /**
   * Scaled to 80%, so w=h=20 becomes 16 by 16, then turned 270 degrees to point left.
   */
  public static Path triangleLeft(int w, int h, int vw, int vh) {	
	h = (int)(h*.8);
	w = (int)(w*.8);
  	Path path = triangle(w, h);
  	int px = (vw - w)/2;
  	int py = (vh - h)/2;
	Matrix matrix=new Matrix();
	matrix.preRotate(270,w/2, h/2);
	path.transform(matrix);
  	path.offset(px,py);
	return path;  	
  }

  /**
   * The same as triangleLeft, but turned 90 degrees to point right.
   */
  public static Path triangleRight(int w, int h, int vw, int vh) {	
	h = (int)(h*.8);
	w = (int)(w*.8);
  	Path path = triangle(w, h);
  	int px = (vw - w)/2;
  	int py = (vh - h)/2;
	Matrix matrix=new Matrix();
	matrix.preRotate(90,w/2, h/2);
	path.transform(matrix);
  	path.offset(px,py);
	return path;  	
  }

  public static Path triangleDown(int w, int h, int vw, int vh) {	
	h = (int)(h*.8);
	w = (int)(w*.8);
  	Path path = triangle(w, h);
  	int px = (vw - w)/2;
  	int py = (vh - h)/2;
	Matrix matrix=new Matrix();
	matrix.preRotate(180,w/2, h/2);
	path.transform(matrix);
  	path.offset(px,py);
	return path;  	
  }

  public static Path triangleUp(int w, int h, int vw, int vh) {	
	h = (int)(h*.8);
	w = (int)(w*.8);
  	Path path = triangle(w, h);
  	int px = (vw - w)/2;
  	int py = (vh - h)/2;
  	path.offset(px,py);
	return path;  	
  }

  /**
   * Scale is applied before translate, so vx and vy are in scaled units. save and restore undo
   * both. It draws a base line, a stem, a U-shaped holder arc, and a filled capsule made of two
   * half-ellipses and a bridging rectangle. The paint is left in STROKE style whatever its style
   * was on entry.
   */
  public static void drawMicrophone(Canvas canvas, Paint paint, int dw, int dh, int vx, int vy, float scaleFactor) {
    canvas.save();
    canvas.scale(scaleFactor,scaleFactor);
    canvas.translate(vx,vy);
    canvas.drawLine(dw/4, dh, dw*3/4, dh, paint);
    canvas.drawLine(dw/2, dh, dw/2, dh*8/10, paint);
    canvas.drawArc(new RectF(dw/20, dh*2/10, dw*19/20, dh*8/10), 0, 180, false, paint);
    paint.setStyle(Paint.Style.FILL);
    RectF arc1 = new RectF(dw/5, 0, dw*4/5, dh*4/10);
    canvas.drawArc(arc1, 180, 180, false, paint);
    RectF arc2 = new RectF(dw/5, dh*3/10, dw*4/5, dh*7/10);
    canvas.drawArc(arc2, 0, 180, false, paint);
    RectF bridge = new RectF(dw/5, arc1.centerY()-0.5f, dw*4/5, arc2.centerY());
    canvas.drawRect(bridge, paint);
    paint.setStyle(Paint.Style.STROKE);
    canvas.restore();
  }

  public static void drawMicrophone(Canvas canvas, Paint paint, int dw, int dh, int vw, int vh) {
    drawMicrophone(canvas, paint, dw, dh, (vw - dw)/2, (vh - dh)/2, 1.f);
  }
  
  /**
   * The oval is drawn at 1.5 times the stroke width, then the width is restored. Eight rays come
   * from turning 45 degrees after each one. The eight turns add up to 360 degrees, so only the
   * final translate is needed to restore the canvas, without save and restore.
   */
  public static void drawBurst(Canvas canvas, Paint paint, int dw, int dh, int vw, int vh) {
    int px = (vw - dw)/2;
    int py = (vh - dh)/2;
    canvas.translate(px,py);
    float w = paint.getStrokeWidth();
    paint.setStrokeWidth(w*1.5f);
    RectF center = new RectF(dw/5,dh/5,dw*4/5,dh*4/5);
    canvas.drawOval(center, paint);
    paint.setStrokeWidth(w);
    RectF edge = new RectF(dw*3/4,dh*5/11,dw,dh*6/11);
    canvas.drawRect(edge, paint);
    canvas.rotate(45,dw/2,dh/2);
    canvas.drawRect(edge, paint);
    canvas.rotate(45,dw/2,dh/2);
    canvas.drawRect(edge, paint);
    canvas.rotate(45,dw/2,dh/2);
    canvas.drawRect(edge, paint);
    canvas.rotate(45,dw/2,dh/2);
    canvas.drawRect(edge, paint);
    canvas.rotate(45,dw/2,dh/2);
    canvas.drawRect(edge, paint);
    canvas.rotate(45,dw/2,dh/2);
    canvas.drawRect(edge, paint);
    canvas.rotate(45,dw/2,dh/2);
    canvas.drawRect(edge, paint);
    canvas.rotate(45,dw/2,dh/2);
    canvas.translate(-px,-py);
  }
  
}
