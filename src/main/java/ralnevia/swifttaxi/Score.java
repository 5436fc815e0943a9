/*
 * Orders hiscores so the highest score comes first, and among equal scores the fewer seconds come
 * first.
 */
package ralnevia.swifttaxi;

// Class to represent a hiscore
class Score implements Comparable {
    String name;
    String date;
	int score;
	int seconds;

	public	int	compareTo(Object other)
	{
		Score s=(Score)other;
		return score < s.score ? 1 :
			   score > s.score ? -1 :
			   seconds < s.seconds ? -1 : 1;
	}
}
