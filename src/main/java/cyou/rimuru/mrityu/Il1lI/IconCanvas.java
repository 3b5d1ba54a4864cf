package cyou.rimuru.mrityu.Il1lI;

// A 2D canvas for attack icons, in plane coordinates (u to the right, v downward).
public interface IconCanvas {
    /** Sets the colour of what follows. */
    void setColor(int argb);

    /** A line from a to b. */
    void line(float ax, float ay, float bx, float by, float width);

    /** A circle outline. */
    void circle(float cx, float cy, float radius, float width);

    /** An arc outline between two fractions of a turn. */
    void arc(float cx, float cy, float radius, float width, float fromT, float toT);

    /** A filled disc. */
    void fillCircle(float cx, float cy, float radius);

    /** A regular polygon outline. */
    void polygon(float cx, float cy, float radius, int sides, float rotation, float width);

    /** A filled diamond. */
    void fillDiamond(float cx, float cy, float halfDiagonal);

    /** A filled polygon of x, y pairs. */
    void fillPolygon(float... coords);
}
