package unnamed;

/**
 * A sticker made of one text, held as shape 0.
 */
public class TextSticker extends Sticker {

	public TextSticker(TextShape textShape) {
		shapes.add(textShape);
	}

	public void setShape(TextShape textShape) {
		// Replaces shape 0; the sticker always holds one from its constructor.
		shapes.set(0, textShape);
	}

	/**
	 * The gap between the text and its selection border, a quarter of the text's height.
	 */
	public float getBorderScale() {
		// A text 80 high gets a gap of 20.
		return getHeight() / 4f;
	}
}
