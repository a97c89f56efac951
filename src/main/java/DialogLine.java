/**
 * One dialogue entry: the id an event asks for, and its pages, each {speaker name, text}.
 */
class DialogLine {
	/**
	 * A byte, so ids range from -128 to 127.
	 */
	byte id;
	String[][] lineTexts;
}
