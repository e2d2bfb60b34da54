interface GameConstants {

	/**
	 * Key codes of the left and right soft keys.
	 */
	int LEFT_SOFT_KEY = -6;
	int RIGHT_SOFT_KEY = -7;
	final int MAX_LEVEL = 17;
	final int DEFAULT_LEVEL = 17;

}
