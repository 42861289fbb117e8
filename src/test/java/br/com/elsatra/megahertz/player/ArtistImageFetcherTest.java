/*
 * Runs ArtistImageFetcher against a local HttpServer that answers Last.fm's API path. start()
 * points the lastfm.url and lastfm.key properties, which APILastFM reads, at that server. Each
 * test sets the JSON answer, and fetch starts a lookup and pumps the main looper until a listener
 * callback sets result. The server records the artist parameter it was asked for.
 */
package br.com.elsatra.megahertz.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArtistImageFetcherTest implements ArtistImageFetcher.ImageListener {
    private HttpServer lastFm;
    /**
     * Volatile because the server thread reads answer and writes artist while the test thread does
     * the opposite.
     */
    private volatile String answer;
    private volatile String artist;
    private Object result;

    @Before
    public void start() throws Exception {
        lastFm = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        lastFm.createContext("/2.0/", exchange -> {
            // Keeps the raw, still URL-encoded artist value: for
            // "method=artist.search&artist=Artist&api_key=test" this gives "Artist".
            artist = exchange.getRequestURI().getQuery().replaceAll(".*artist=([^&]*).*", "$1");
            byte[] bytes = answer.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        lastFm.start();
        System.setProperty("lastfm.url", "http://127.0.0.1:" + lastFm.getAddress().getPort() + "/2.0/");
        System.setProperty("lastfm.key", "test");
    }

    @After
    public void stop() {
        lastFm.stop(0);
    }

    @Test
    public void asksForTheArtistAndUsesImagesOneToFour() throws Exception {
        // Of the five images s, m, "", xl, mega, index 0 and the empty index 2 are dropped,
        // leaving m, xl, mega; only "Artist" is asked for, not the whole title.
        assertEquals(Arrays.asList("m", "xl", "mega"), fetch("Artist/Other - Song 2", withImages("s", "m", "", "xl", "mega")));
        assertEquals("Artist", artist);
    }

    @Test
    public void noImagesOrAnErrorIsAFailure() throws Exception {
        // The cases are: every image from 1 to 4 empty, an empty artist array, an error reply and
        // an empty body, and each must end in onFailure.
        assertEquals("failure", fetch("A - B", withImages("s", "", "", "", "")));
        assertEquals("failure", fetch("A - B", "{\"results\":{\"artistmatches\":{\"artist\":[]}}}"));
        assertEquals("failure", fetch("A - B", "{\"error\":6,\"message\":\"The artist you supplied could not be found\"}"));
        assertEquals("failure", fetch("A - B", ""));
    }

    private Object fetch(String title, String json) throws Exception {
        answer = json;
        result = null;
        new ArtistImageFetcher(this).fetchImages(title);
        // Polls for up to 5000 ms in 20 ms steps, idling the main looper each time so posted
        // callbacks run; on timeout it returns null and the caller's assertEquals fails.
        for (int waited = 0; waited < 5000 && result == null; waited += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    private static String withImages(String... images) {
        StringBuilder json = new StringBuilder();
        for (String image : images) {
            // The comma goes before every image except the first, giving a valid JSON array.
            json.append(json.length() == 0 ? "" : ",").append("{\"#text\":\"").append(image).append("\"}");
        }
        return "{\"results\":{\"artistmatches\":{\"artist\":[{\"image\":[" + json + "]}]}}}";
    }

    @Override
    public void onImagesLoaded(List<String> images) {
        result = images;
    }

    @Override
    public void onFailure() {
        result = "failure";
    }
}
