/**
 * Axis-aligned rectangle with an integer corner x, y and a size, offering point and overlap tests,
 * an intersection and a union that return new instances, and in-place growth to cover a point or
 * another rectangle. The setters do not keep width and height non-negative; only contains() and
 * isEmpty() treat a zero or negative size as empty. Points on the edges at x + width and y +
 * height count as inside for intersects() and outcode(), but not for contains().
 */
public class Rect {
  public static final int TOP = 0x1;
  public static final int RIGHT = 0x2;
  public static final int BOTTOM = 0x4;
  public static final int LEFT = 0x8;
  
  int x, y;
  int width;
  int height;
  /**
   * Bit mask of TOP, RIGHT, BOTTOM and LEFT; only setFlags() and reset() write it.
   */
  int flags = 0;
  
  public Rect() {
    reset();
  }
  
  /**
   * Width and height keep Java's default of 0 here, so the rectangle is empty until a size is set.
   */
  public Rect(int x, int y) {
    this.x = x;
    this.y = y;
  }
  
  public Rect(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
  
  void copyFrom(Rect rect) {
    set(rect.x, rect.y, rect.width, rect.height);
  }
  
  void set(int x, int y, int width, int height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
  
  void setPosition(Rect position) {
    setPosition(position.x, position.y);
  }
  
  void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }
  
  void setSize(Rect size) {
    setSize(size.width, size.height);
  }
  
  void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }
  
  void setFlags(int flags) {
    this.flags = flags;
  }
  
  void reset() {
    flags = 0;
    x = y = width = height = 0;
  }
  
  public void resize(int width, int height) {
    this.width = width;
    this.height = height;
  }
  
  /**
   * 测试点(X, Y)是否在这个矩形内，在是返回true，否则返回false
   */
  
  public boolean contains(int x, int y) {
    // Strict comparisons leave all four edges out: for (0, 0, 10, 10), the point (5, 5) is inside,
    // but (0, 5) and (10, 5) are not.
    if ((width <= 0) || (height <= 0)) {
      return false;
    }
    return 
      (x > this.x) && 
      (x < this.x + width) && 
      (y > this.y) && 
      (y < this.y + height);
  }
  
  /**
   * 测试指定的区域内是否有一个点在这个矩形内，在是返回true，否则返回false
   * 这个方法测试的时候区域的边界点保存在x, y, w和h变量中
   */
  
  public boolean intersects(int x, int y, int w, int h) {
    // Touching edges count, and sizes are not checked: (0, 0, 10, 10) and (10, 0, 5, 5) share only
    // the line x = 10, yet the result is true.
    return 
      (x + w >= this.x) && 
      (this.x + width >= x) && 
      (y + h >= this.y) && 
      (this.y + height >= y);
  }
  
  /**
   * 测试指定的 Rectangle的边界是否与在这个矩形中的区域相交，在是返回true，否则返回false
   */
  
  public boolean intersects(Rect r2) {
    return intersects(r2.x, r2.y, r2.width, r2.height);
  }
  
  public Rect intersection(Rect r2) {
    int tx1 = x;
    int ty1 = y;
    int rx1 = r2.x;
    int ry1 = r2.y;
    
    int tx2 = tx1;
    tx2 += width;
    int ty2 = ty1;
    ty2 += height;
    int rx2 = rx1;
    rx2 += r2.width;
    int ry2 = ry1;
    ry2 += r2.height;
    
    // The overlap takes the larger left and top edges and the smaller right and bottom ones; a
    // negative size is then clamped to 0. So (0, 0, 10, 10) with (5, 5, 10, 10) gives (5, 5, 5,
    // 5), and disjoint rectangles give a zero-size rect at the larger corner.
    if (tx1 < rx1) {
      tx1 = rx1;
    }
    if (ty1 < ry1) {
      ty1 = ry1;
    }
    if (tx2 > rx2) {
      tx2 = rx2;
    }
    if (ty2 > ry2) {
      ty2 = ry2;
    }
    
    tx2 -= tx1;
    ty2 -= ty1;
    
    if (tx2 < 0) {
      tx2 = 0;
    }
    if (ty2 < 0) {
      ty2 = 0;
    }
    
    
    return new Rect(tx1, ty1, tx2, ty2);
  }
  
  public Rect union(Rect r2) {
    // Bounding box of both, zero-size ones included: (0, 0, 0, 0) with (5, 5, 2, 2) gives (0, 0,
    // 7, 7).
    int minX = Math.min(this.x, r2.x);
    int maxX = Math.max(this.x + this.width, r2.x + r2.width);
    int minY = Math.min(this.y, r2.y);
    int maxY = Math.max(this.y + this.height, r2.y + r2.height);
    return new Rect(minX, minY, maxX - minX, maxY - minY);
  }
  
  public void includePoint(int px, int py) {
   // Works like union with a zero-size rect at the point, but in place: (0, 0, 0, 0) after
   // includePoint(5, 3) becomes (0, 0, 5, 3).
   int minX = Math.min(this.x, px);
    int maxX = Math.max(this.x + this.width, px);
    int minY = Math.min(this.y, py);
    int maxY = Math.max(this.y + this.height, py);
    this.x = minX;
    this.y = minY;
    width = maxX - minX;
    height = maxY - minY;
  }
  
  public void includeRect(Rect r2) {
    int minX = Math.min(this.x, r2.x);
    int maxX = Math.max(this.x + this.width, r2.x + r2.width);
    int minY = Math.min(this.y, r2.y);
    int maxY = Math.max(this.y + this.height, r2.y + r2.height);
    this.x = minX;
    this.y = minY;
    width = maxX - minX;
    height = maxY - minY;
  }
  
  
  /**
   * Moves each edge out by dx or dy, so the width grows by 2 * dx and the height by 2 * dy.
   */
  public void inflate(int dx, int dy) {
    x -= dx;
    y -= dy;
    width += dx * 2;
    height += dy * 2;
  }
  
  public void growWidth(int dx, int dy) {
    width += dx;
  }
  
  public boolean isSamePosition(Rect r2) {
    return isAtPosition(r2.x, r2.y);
  }
  
  public boolean isAtPosition(int px, int py) {
      return x == px && y == py;
}
  
  /**
   * 测试矩形是否有一个零（负数）宽度或高度
   */
  
  public boolean isEmpty() {
 return (width <= 0) || (height <= 0);
  }

  /**
   * 返回点(px, py)相对于矩形所在方位的标志组合
   */
  public int outcode(int px, int py) {
    int out = 0;
    // y grows downward here, since TOP is set for a py above y; a point on the right or bottom
    // edge gets no flag.
    if(px < x) out |= LEFT;
    else if(px > x + width) out |= RIGHT;
    if(py < y) out |= TOP;
    else if(py > y + height) out |= BOTTOM;
    return out;
  }
}
