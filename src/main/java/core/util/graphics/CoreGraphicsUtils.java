package core.util.graphics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.ImageObserver;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Drawing helpers for map entities.
 * <ul>
 * <li>Line types: 1 none, 2 solid, 3 dotted, 4 dashed, 5 dash-dot (any other value: solid).</li>
 * <li>Node shapes: 1 rectangle, 2 rounded rectangle, 3 oval.</li>
 * <li>Image draw modes: 1 not drawn, 2 tiled, 3 scaled to the area, 4 natural size cropped to
 * the area, anything else natural size; placed by a horizontal mode (1 centre, 2 left, 3 right)
 * and a vertical mode (1 centre, 4 top, 5 bottom).</li>
 * </ul>
 */
public class CoreGraphicsUtils
{
   /** The colour of selection highlights. */
   public static final Color SELECTION_COLOR = new Color(153, 204, 255);

   public static final int LINE_NONE = 1;
   public static final int LINE_SOLID = 2;
   public static final int LINE_DOTTED = 3;
   public static final int LINE_DASHED = 4;
   public static final int LINE_DASH_DOT = 5;

   public static final int SHAPE_RECTANGLE = 1;
   public static final int SHAPE_ROUNDED_RECTANGLE = 2;
   public static final int SHAPE_OVAL = 3;

   /* ------------------------------------------------------------- strokes */

   public static Stroke getStroke(int thickness, int lineType)
   {
      return getStroke((double)thickness, lineType);
   }

   /** A stroke of the thickness (at least 1) whose dash pattern follows the line type. */
   public static Stroke getStroke(double thickness, int lineType)
   {
      // Thickness below 1 is raised to 1, so 0 or 0.3 still draws a one unit line.
      float w = (float)Math.max(1.0, thickness);
      switch (lineType)
      {
         case LINE_DOTTED:
            // A 0.1 long dash with round caps shows as a dot about w wide. The gap of 2w + 1
            // leaves about w + 1 clear between dots; for w = 2 that is dots every 5.1 units.
            return new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f,
                                   new float[] { 0.1f, 2 * w + 1 }, 0f);
         case LINE_DASHED:
            // Butt caps keep dash lengths exact; for w = 1 the pattern is 6 on, 4 off.
            return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f,
                                   new float[] { 4 * w + 2, 3 * w + 1 }, 0f);
         case LINE_DASH_DOT:
            // For w = 1 the pattern is 6 dash, 3 gap, 1 dot, 3 gap.
            return new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f,
                                   new float[] { 4 * w + 2, 2 * w + 1, w, 2 * w + 1 }, 0f);
         default:
            // Solid, also for any unknown line type.
            return new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
      }
   }

   /* ------------------------------------------------------------- drawing */

   /** Draws the outline of shape with the thickness and line type (nothing for type 1). */
   public static void drawShape(Graphics2D g, Shape shape, int thickness, int lineType)
   {
      if (lineType == LINE_NONE || shape == null)
         return;
      // The caller's stroke is put back, so the Graphics2D is left as it came.
      Stroke old = g.getStroke();
      g.setStroke(getStroke(thickness, lineType));
      g.draw(shape);
      g.setStroke(old);
   }

   /** Draws the line from a to b, scale thick, with the line type. */
   public static void drawLine(Graphics2D g, Point2D a, Point2D b, double scale, int lineType)
   {
      if (lineType == LINE_NONE)
         return;
      Stroke old = g.getStroke();
      // scale is used directly as the thickness, raised to at least 1.
      g.setStroke(getStroke(scale, lineType));
      g.draw(new Line2D.Double(a, b));
      g.setStroke(old);
   }

   /** Draws the first n points of pts (Point2D) as a polyline. */
   public static void drawPtVector(Graphics2D g, Vector pts, int n, int thickness, int lineType)
   {
      // Fewer than two points give nothing to draw.
      if (lineType == LINE_NONE || pts == null || n < 2)
         return;
      GeneralPath path = new GeneralPath();
      Point2D p = (Point2D)pts.elementAt(0);
      path.moveTo((float)p.getX(), (float)p.getY());
      // Stops at the end of pts even when n is larger.
      for (int i = 1; i < n && i < pts.size(); i++)
      {
         p = (Point2D)pts.elementAt(i);
         path.lineTo((float)p.getX(), (float)p.getY());
      }
      Stroke old = g.getStroke();
      g.setStroke(getStroke(thickness, lineType));
      g.draw(path);
      g.setStroke(old);
   }

   /** A filled handle square of the size, centred on pt. */
   public static void drawNub(Graphics2D g, int size, Point2D pt)
   {
      drawNub(g, size, (int)Math.round(pt.getX()), (int)Math.round(pt.getY()));
   }

   public static void drawNub(Graphics2D g, int size, int x, int y)
   {
      // For an odd size the square is centred exactly (size 5 covers x - 2 to x + 2). For an even
      // size it sits one pixel towards the top left (size 4 covers x - 2 to x + 1).
      int half = size / 2;
      g.fillRect(x - half, y - half, size, size);
   }

   /**
    * Fills an arrow head whose tip is (x2, y2) and which points away from (x1, y1): length long,
    * its sides angle degrees off its axis; inset pulls the back of the head towards the tip
    * (0 for a triangle), in units of the length.
    */
   public static void fillArrowHead(Graphics2D g, double x1, double y1, double x2, double y2,
                                    int length, int angle, double inset)
   {
      double dx = x2 - x1, dy = y2 - y1;
      double d = Math.hypot(dx, dy);
      // Coincident points give no direction, so no head is drawn.
      if (d == 0)
         return;
      double ux = dx / d, uy = dy / d;
      double a = Math.toRadians(angle);
      // The base of the head lies on the axis, length · cos(angle) back from the tip, and its
      // corners are length · sin(angle) off it. For length 10 and angle 30 that is 8.66 back and 5
      // to each side.
      double bx = x2 - ux * length * Math.cos(a), by = y2 - uy * length * Math.cos(a);
      double px = -uy * length * Math.sin(a), py = ux * length * Math.sin(a);
      // inset is clamped to 0..1. At 0 the back point is on the base line, giving a triangle; at
      // 0.5 with length 10 and angle 30 it is 4.33 back from the tip.
      double back = length * Math.cos(a) * (1.0 - Math.min(Math.max(inset, 0.0), 1.0));
      GeneralPath head = new GeneralPath();
      head.moveTo((float)x2, (float)y2);
      head.lineTo((float)(bx + px), (float)(by + py));
      head.lineTo((float)(x2 - ux * back), (float)(y2 - uy * back));
      head.lineTo((float)(bx - px), (float)(by - py));
      head.closePath();
      g.fill(head);
   }

   /**
    * Draws img (imgW x imgH) into the area x, y, w, h according to the draw mode and the
    * horizontal and vertical placement modes (see the class comment). Returns true when the
    * image is completely drawn (or nothing had to be drawn), false while it is still loading;
    * observer is then told when more of it arrives.
    */
   public static boolean drawImage(Graphics2D g, int x, int y, int w, int h, Image img, int imgW, int imgH,
                                   int drawMode, int horMode, int verMode, ImageObserver observer)
   {
      // Nothing to draw counts as done, so the caller never waits for a repaint.
      if (img == null || drawMode == 1 || imgW <= 0 || imgH <= 0)
         return true;
      switch (drawMode)
      {
         case 2:
         {
            Shape oldClip = g.getClip();
            // clipRect intersects with the current clip, so the old clip must be restored
            // afterwards.
            g.clipRect(x, y, w, h);
            boolean done = true;
            // Tiles start at the top left corner; those overhanging the right or bottom edge are
            // cut by the clip. &= keeps drawing every tile while remembering whether any is still
            // loading.
            for (int ty = y; ty < y + h; ty += imgH)
               for (int tx = x; tx < x + w; tx += imgW)
                  done &= g.drawImage(img, tx, ty, imgW, imgH, observer);
            g.setClip(oldClip);
            return done;
         }
         case 3:
            // Stretched to the area; the image's proportions are not kept.
            return g.drawImage(img, x, y, w, h, observer);
         case 4:
         {
            Shape oldClip = g.getClip();
            g.clipRect(x, y, w, h);
            boolean done = g.drawImage(img, alignX(x, w, imgW, horMode), alignY(y, h, imgH, verMode),
                                       imgW, imgH, observer);
            g.setClip(oldClip);
            return done;
         }
         default:
            // Natural size without a clip, so a larger image spills outside the area.
            return g.drawImage(img, alignX(x, w, imgW, horMode), alignY(y, h, imgH, verMode),
                               imgW, imgH, observer);
      }
   }

   private static int alignX(int x, int w, int imgW, int horMode)
   {
      if (horMode == 2)
         return x;
      if (horMode == 3)
         return x + w - imgW;
      // Integer division truncates towards zero. When the image is wider than the area the offset
      // is negative: for w 10 and imgW 15 it is x - 2.
      return x + (w - imgW) / 2;
   }

   private static int alignY(int y, int h, int imgH, int verMode)
   {
      if (verMode == 4)
         return y;
      if (verMode == 5)
         return y + h - imgH;
      return y + (h - imgH) / 2;
   }

   /* ------------------------------------------------------------ geometry */

   public static Point2D getMidPoint(Point2D a, Point2D b)
   {
      return new Point2D.Double((a.getX() + b.getX()) / 2.0, (a.getY() + b.getY()) / 2.0);
   }

   /** True when p lies in the rectangle whose opposite corners are c1 and c2 (edges included). */
   public static boolean isPointInRect(Point2D p, Point2D c1, Point2D c2)
   {
      double minX = Math.min(c1.getX(), c2.getX()), maxX = Math.max(c1.getX(), c2.getX());
      double minY = Math.min(c1.getY(), c2.getY()), maxY = Math.max(c1.getY(), c2.getY());
      // Half a pixel of tolerance on every side, so a point on a rounded edge still counts.
      return p.getX() >= minX - 0.5 && p.getX() <= maxX + 0.5
         && p.getY() >= minY - 0.5 && p.getY() <= maxY + 0.5;
   }

   public static boolean intersects(Polygon p, Rectangle r)
   {
      return p.intersects(r);
   }

   /** The smallest rectangle holding every point (Point2D) of pts; null for no points. */
   public static Rectangle getBoundingRect(Vector pts)
   {
      if (pts == null || pts.isEmpty())
         return null;
      Rectangle2D r = null;
      for (int i = 0; i < pts.size(); i++)
      {
         Point2D p = (Point2D)pts.elementAt(i);
         // The first point starts a zero size rectangle and every later one grows it. getBounds
         // then rounds outwards to whole pixels.
         if (r == null)
            r = new Rectangle2D.Double(p.getX(), p.getY(), 0, 0);
         else
            r.add(p);
      }
      return r.getBounds();
   }

   /**
    * For each segment of the polyline pts, the quadrilateral that covers it widened to width, so
    * that a click within width / 2 of the line hits one of them.
    */
   public static Vector getBoundingPolygons(Vector pts, int width)
   {
      Vector polys = new Vector();
      // half is the distance covered on each side of the line.
      double half = width / 2.0;
      for (int i = 0; pts != null && i < pts.size() - 1; i++)
      {
         Point2D a = (Point2D)pts.elementAt(i);
         Point2D b = (Point2D)pts.elementAt(i + 1);
         double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
         double d = Math.hypot(dx, dy);
         double nx, ny, ex, ey;
         // A zero length segment gets a square of side width centred on the point.
         if (d == 0)
         {
            nx = 0; ny = half; ex = half; ey = 0;
         }
         else
         {
            // (nx, ny) is the normal and (ex, ey) the direction, both of length half. Each
            // quadrilateral is extended half past both ends, so clicks near a joint or an end
            // still hit.
            nx = -dy / d * half; ny = dx / d * half;
            ex = dx / d * half; ey = dy / d * half;
         }
         Polygon p = new Polygon();
         p.addPoint((int)Math.round(a.getX() - ex + nx), (int)Math.round(a.getY() - ey + ny));
         p.addPoint((int)Math.round(b.getX() + ex + nx), (int)Math.round(b.getY() + ey + ny));
         p.addPoint((int)Math.round(b.getX() + ex - nx), (int)Math.round(b.getY() + ey - ny));
         p.addPoint((int)Math.round(a.getX() - ex - nx), (int)Math.round(a.getY() - ey - ny));
         polys.add(p);
      }
      return polys;
   }

   /** The bounds of the oval, with the same centre and proportions, that passes through r's corners. */
   public static Rectangle2D getBoundingOval(Rectangle2D r)
   {
      // Scaling by √2 puts the corners on the oval: (1/√2)² + (1/√2)² = 1. A 10 x 10 rectangle
      // gives a 14.14 x 14.14 oval.
      double w = r.getWidth() * Math.sqrt(2.0), h = r.getHeight() * Math.sqrt(2.0);
      return new Rectangle2D.Double(r.getCenterX() - w / 2, r.getCenterY() - h / 2, w, h);
   }

   /** The largest rectangle of the same proportions inside the oval bounded by r. */
   public static Rectangle getInscribedRectOfOval(Rectangle r)
   {
      // This is the inverse of getBoundingOval: a 100 x 50 oval holds a rectangle of about 70.7 x
      // 35.4.
      double w = r.width / Math.sqrt(2.0), h = r.height / Math.sqrt(2.0);
      return new Rectangle2D.Double(r.getCenterX() - w / 2, r.getCenterY() - h / 2, w, h).getBounds();
   }

   /**
    * Where the polyline pts leaves the node of the shape bounded by r: walking from its first
    * point if fromStart, from its last otherwise, the first crossing of the shape's outline.
    * Null when the polyline does not cross it.
    */
   public static Point2D getShapeVectorLineIntersect(int shape, Rectangle2D r, Vector pts, boolean fromStart)
   {
      if (pts == null || pts.size() < 2 || r == null)
         return null;
      Shape s = makeShape(shape, r);
      int n = pts.size();
      for (int k = 0; k < n - 1; k++)
      {
         // in is the end of the segment nearer the chosen end of the polyline. Only a segment
         // going from inside to outside counts; one entering the shape is skipped.
         Point2D in = (Point2D)pts.elementAt(fromStart ? k : n - 1 - k);
         Point2D out = (Point2D)pts.elementAt(fromStart ? k + 1 : n - 2 - k);
         if (s.contains(in) && !s.contains(out))
            return bisect(s, in, out);
      }
      return null;
   }

   private static Shape makeShape(int shape, Rectangle2D r)
   {
      switch (shape)
      {
         case SHAPE_OVAL:
            return new Ellipse2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight());
         case SHAPE_ROUNDED_RECTANGLE:
         {
            // The corner arc is at most 20 and never larger than the shorter side.
            double arc = Math.min(20.0, Math.min(r.getWidth(), r.getHeight()));
            return new RoundRectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight(), arc, arc);
         }
         default:
            // With zero width or height, Rectangle2D.contains is false everywhere, so a tiny size
            // is kept instead.
            return new Rectangle2D.Double(r.getX(), r.getY(), Math.max(r.getWidth(), 0.001),
                                          Math.max(r.getHeight(), 0.001));
      }
   }

   /** The point of segment in-out on s's outline (in inside, out outside), to a hundredth of a pixel. */
   private static Point2D bisect(Shape s, Point2D in, Point2D out)
   {
      double ax = in.getX(), ay = in.getY(), bx = out.getX(), by = out.getY();
      // Keeps a inside and b outside while halving. It stops at 0.01 apart or after 40 halvings,
      // whichever comes first.
      for (int i = 0; i < 40 && Math.hypot(bx - ax, by - ay) > 0.01; i++)
      {
         double mx = (ax + bx) / 2, my = (ay + by) / 2;
         if (s.contains(mx, my))
         {
            ax = mx; ay = my;
         }
         else
         {
            bx = mx; by = my;
         }
      }
      return new Point2D.Double((ax + bx) / 2, (ay + by) / 2);
   }

   /* -------------------------------------------------------------- curves */

   /**
    * steps + 1 points (Point2D) of the Bezier curve with the control points pts (three for a
    * quadratic curve, four for a cubic one, any number in general), from the first to the last.
    */
   public static Vector defineBezier(Point2D[] pts, int steps)
   {
      Vector v = new Vector(steps + 1);
      int n = pts.length;
      double[] xs = new double[n];
      double[] ys = new double[n];
      for (int s = 0; s <= steps; s++)
      {
         // t runs from 0 to 1, so the first and last points are the end control points.
         double t = (double)s / steps;
         for (int i = 0; i < n; i++)
         {
            // Reset for every step, because the reduction below overwrites the arrays.
            xs[i] = pts[i].getX();
            ys[i] = pts[i].getY();
         }
         // De Casteljau reduction: each pass interpolates neighbours at t, and after n - 1 passes
         // xs[0], ys[0] is the curve point.
         for (int k = n - 1; k > 0; k--)
            for (int i = 0; i < k; i++)
            {
               xs[i] = xs[i] + (xs[i + 1] - xs[i]) * t;
               ys[i] = ys[i] + (ys[i + 1] - ys[i]) * t;
            }
         v.add(new Point2D.Double(xs[0], ys[0]));
      }
      return v;
   }

   /**
    * Points (Point2D) of the Overhauser (Catmull-Rom) spline through the n points of pts: steps
    * points for each stretch between two of them, plus the last point.
    */
   public static Vector defineOverhauser(Enumeration pts, int n, int steps)
   {
      Point2D[] p = new Point2D[n];
      int count = 0;
      // At most n points are taken; count is lower when pts runs out first.
      while (pts.hasMoreElements() && count < n)
         p[count++] = (Point2D)pts.nextElement();
      Vector v = new Vector();
      if (count == 0)
         return v;
      if (count == 1)
      {
         v.add(new Point2D.Double(p[0].getX(), p[0].getY()));
         return v;
      }
      for (int i = 0; i < count - 1; i++)
      {
         // At the ends the first or last point stands in for the missing neighbour.
         Point2D p0 = p[Math.max(i - 1, 0)], p1 = p[i], p2 = p[i + 1], p3 = p[Math.min(i + 2, count - 1)];
         for (int s = 0; s < steps; s++)
         {
            // t goes from 0 to (steps - 1) / steps, and t = 0 gives p1 exactly. The final point is
            // added after the loop: 3 points with steps 4 give 2 · 4 + 1 = 9 points.
            double t = (double)s / steps, t2 = t * t, t3 = t2 * t;
            double x = 0.5 * ((2 * p1.getX()) + (-p0.getX() + p2.getX()) * t
                              + (2 * p0.getX() - 5 * p1.getX() + 4 * p2.getX() - p3.getX()) * t2
                              + (-p0.getX() + 3 * p1.getX() - 3 * p2.getX() + p3.getX()) * t3);
            double y = 0.5 * ((2 * p1.getY()) + (-p0.getY() + p2.getY()) * t
                              + (2 * p0.getY() - 5 * p1.getY() + 4 * p2.getY() - p3.getY()) * t2
                              + (-p0.getY() + 3 * p1.getY() - 3 * p2.getY() + p3.getY()) * t3);
            v.add(new Point2D.Double(x, y));
         }
      }
      v.add(new Point2D.Double(p[count - 1].getX(), p[count - 1].getY()));
      return v;
   }
}
