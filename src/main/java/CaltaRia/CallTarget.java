/*
 * Offers four callbacks: a code, texts with a flag and value, a code with bytes, or a code alone.
 */
package CaltaRia;

/**
 * What a PendingCall calls when it is invoked.
 */
interface CallTarget
{
	void onCode(int code);

	void onText(String text1, String text2, boolean flag, long value, String text3);

	void onBytes(int code, long value, byte[] bytes);

	void onCodeOnly(int code);
}
