package cyou.rimuru.mrityu.Il1lI;

// Marks a client effect that draws its screen-space part without IIIlI's Overlay begin/end pass.
interface SkipsOverlayPass {
}
