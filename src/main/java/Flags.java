/**
 * Holds two compile-time boolean constants, debugMode and swapAxes, both false.
 */
final class Flags {
	public static final boolean debugMode = false;
	public static final boolean swapAxes = false;
}
