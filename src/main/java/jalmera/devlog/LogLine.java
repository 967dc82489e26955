/*
 * One log line: a channel number, which selects its colour, and its text.
 */
package jalmera.devlog;

class LogLine {
	public LogLine(int newChannel, String newText) {
		channel = newChannel;
		text = newText;
	}
	public int channel;
	public String text;
}
