package cyou.rimuru.mrityu.Il1lI;

// A 2D canvas for attack icons, in plane coordinates (u to the right, v downward).
public interface Il1I {
    /** Sets the colour of what follows. */
    void do_(int argb);

    /** A line from a to b. */
    void do__2(float ax, float ay, float bx, float by, float width);

    /** A circle outline. */
    void do__3(float cx, float cy, float radius, float width);

    /** An arc outline between two fractions of a turn. */
    void do__4(float cx, float cy, float radius, float width, float fromT, float toT);

    /** A filled disc. */
    void do__5(float cx, float cy, float radius);

    /** A regular polygon outline. */
    void do__6(float cx, float cy, float radius, int sides, float rotation, float width);

    /** A filled diamond. */
    void if_(float cx, float cy, float halfDiagonal);

    /** A filled polygon of x, y pairs. */
    void do__7(float... coords);
}
