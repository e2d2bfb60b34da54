interface GameConstants {

	/**
	 * These two offsets are negative and one apart; MAX_LEVEL and DEFAULT_LEVEL are equal.
	 */
	int OFFSET_LOW = -6;
	int OFFSET_HIGH = -7;
	final int MAX_LEVEL = 17;
	final int DEFAULT_LEVEL = 17;

}
