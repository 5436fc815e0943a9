/*
 * Records two local high scores, then points the JVM's HTTP proxy at a local ScoresServer so that
 * Options' remote score calls reach it. The test checks that the server hands back the same list
 * as the local one. After the server stops, fetching remote scores gives an empty set rather than
 * failing.
 */
package ralnevia.swifttaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gamescores.ScoresServer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import org.junit.Test;

public class RemoteScoresTest extends GameTestCase {
    private static List<String> lines(TreeSet scores) {
        List<String> lines = new ArrayList<>();
        for (Iterator i = scores.iterator(); i.hasNext(); ) {
            Score s = (Score) i.next();
            lines.add(s.name + "|" + s.score + "|" + s.seconds + "|" + s.date);
        }
        return lines;
    }

    /**
     * Sets the player and the live game's count and time, then lets updateHighScores store them.
     */
    private static void record(String player, int count, int seconds) {
        Options.player = player;
        Options.play.count = count;
        Options.play.totalTime = seconds;
        Options.updateHighScores();
    }

    @Test
    public void scoresGoToTheServerAndComeBack() throws Exception {
        launch(ralnevia.taxirun.trial.Options.class);
        record("Ann", 4, 30);
        record("Bo", 6, 95);
        ScoresServer server = new ScoresServer(0);
        try {
            // Routes Options' HTTP requests to the local server on the port the system picked for
            // port 0.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            Options.updateRemoteHighScores();
            List<String> remote = lines(Options.getRemoteHighScores());
            assertEquals(2, remote.size());
            assertEquals(lines(Options.getHighScores()), remote);
            // Bo's count of 6 ranks before Ann's 4.
            assertTrue(remote.get(0).startsWith("Bo|6|95|"));
            server.stop();
            assertTrue(Options.getRemoteHighScores().isEmpty());
        } finally {
            // stop runs again here so the server is stopped and the proxy settings are cleared
            // even when an assertion fails.
            server.stop();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
