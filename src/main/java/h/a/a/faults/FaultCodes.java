package h.a.a.faults;

/**
 * Contains numeric fault codes.
 */
public class FaultCodes {
	/**
	 * Derived codes are computed once at class load, so later changing codeBase leaves codeLowMemory
	 * at 1001.
	 */
	public static int codeBase = 1000;
	public static int codeLowMemory = codeBase + 1;
	public static int codeThird = codeBase + 2;
	
	public static int codeUnsupportedVideo = 2001;

	public static int codeStart = 3000;
	public static int codeStartAlt = codeStart + 1;
	public static int codeOutOfMemory = codeStart + 2;
	
	public static int codeUnsupportedImage = codeStart + 3;

	public static int codeDisplay = 4404;
}
