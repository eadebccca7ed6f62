package xyz.aldelix.longestgameever2.Games.bomberman.xblast;

/**
 * The ArgumentChecker class is an utility class: it provides several methods that can be used to check if arguments
 * passed to these methods are valid.
 */
public final class ArgumentChecker {

	/**
	 * Prevents instantiation of the ArgumentChecker class.
	 */
	private ArgumentChecker() {
	}

	/**
	 * Returns the given integer if it's not negative, otherwise throws an IllegalArgumentException.
	 *
	 * @param i
	 *            the integer to return if it's not negative.
	 * @return the given integer if it's not negative.
	 * @throws IllegalArgumentException
	 *             if the given integer is negative.
	 */
	public static int requireNonNegative(int i) {
		// Zero is accepted; only values below zero are rejected.
		if (i < 0) {
			throw new IllegalArgumentException("The argument cannot be negative!");
		}
		return i;
	}

	/**
	 * Returns the given number of lives if it's not negative. Otherwise, throws an IllegalArgumentException.
	 * If the number of lives is 0, throws an IllegalStateException.
	 *
	 * @param lives
	 *            the number of lives to return if it's valid.
	 * @return the given number of lives if it's not negative.
	 */
	public static int playerAlreadyDead(int lives) {
		// The sign check runs first, so a negative count raises IllegalArgumentException before a
		// zero count can raise IllegalStateException.
		if (requireNonNegative(lives) != 0) {
			return lives;
		} else {
			throw new IllegalStateException("The player is already dead!");
		}
	}

	/**
	 * Returns the given object if it's not null, otherwise throws an IllegalArgumentException.
	 *
	 * @param obj
	 *            the object to return if it's not null.
	 * @return the given object if it's not null.
	 * @throws IllegalArgumentException
	 *             if the given object is null.
	 */
	public static <T> T requireNonNull(T obj) {
		// This throws IllegalArgumentException rather than the NullPointerException of
		// Objects.requireNonNull, so callers must catch the former.
		if (obj == null) {
			throw new IllegalArgumentException("The argument cannot be null!");
		}
		return obj;
	}

	/**
	 * Returns the given object if it's not null, otherwise throws an IllegalArgumentException with the error message message.
	 *
	 * @param obj
	 *            the object to return if it's not null.
     * @param <T> The type of the object.
	 * @param message
	 *            The error message of the exception.
	 * @return the given object if it's not null.
	 * @throws IllegalArgumentException
	 *             if the given object is null.
	 */
	public static <T> T requireNonNull(T obj, String message) {
		if (obj == null) {
			throw new IllegalArgumentException(message);
		}
		return obj;
	}
}
