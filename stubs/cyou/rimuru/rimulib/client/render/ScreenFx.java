// Stand-in for rimulib's ScreenFx (the maker's library, not available): the screen-effect parameters gathered for one frame.
package cyou.rimuru.rimulib.client.render;

public final class ScreenFx {
    public float shake;
    public float bloom;
    public float bloomRadius;
    public float synthetic;
    public float aberration;
    public float priority;
    public float freeze;
    public float desaturate;
    public float contrast;
    public float keepHot;
    public float grain;
    public float stepFps;
    public float zoomBlur;
    public float tape;
    public float tapeHz;
    public float tapeStyle;
    /** Negative while no rewind is asked for. */
    public float rewind = -1f;
    public float rewindTear;
    public String tapeProgram;
    public int flashColor;
    public float flash;
    public int vignetteColor;
    public float vignette;

    /** Keeps the strongest flash asked for this frame. */
    public void addFlash(int rgb, float strength) {
        if (strength > flash) {
            flash = strength;
            flashColor = rgb;
        }
    }

    /** Keeps the strongest vignette asked for this frame. */
    public void addVignette(int rgb, float strength) {
        if (strength > vignette) {
            vignette = strength;
            vignetteColor = rgb;
        }
    }

    public void reset() {
        shake = bloom = bloomRadius = synthetic = aberration = priority = freeze = 0f;
        desaturate = contrast = keepHot = grain = stepFps = zoomBlur = 0f;
        tape = tapeHz = tapeStyle = rewindTear = 0f;
        rewind = -1f;
        tapeProgram = null;
        flashColor = vignetteColor = 0;
        flash = vignette = 0f;
    }

    /** True when no effect is asked for. */
    public boolean idle() {
        return shake <= 0f && bloom <= 0f && synthetic <= 0f && aberration <= 0f && freeze <= 0f
                && desaturate <= 0f && contrast <= 0f && keepHot <= 0f && grain <= 0f && stepFps <= 0f
                && zoomBlur <= 0f && tape <= 0f && rewind < 0f && flash <= 0f && vignette <= 0f;
    }
}
