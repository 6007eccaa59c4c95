package jdev;

/**
 * Callback that receives a string of text.
 */
public interface TextCallback {
	/**
	 * Receives a string.
	 * @param text
	 *            the string passed in.
	 */
	public abstract void accept(String text);
}
