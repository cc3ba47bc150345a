package unnamed;

/**
 * The colours are ARGB: the top byte is alpha, so the toolbar is partly see-through.
 */
public class ColorDefaults {

	/** The toolbar's background until the user picks another; the same as its drawable's. */
	public static final int TOOLBAR_COLOR = 0xCC37474F;
}
