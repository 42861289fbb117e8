/*
 * Builds the artist.search request URL and holds the parsed reply. ArtistListDeserializer sets
 * either error or artists, and Gson fills each Artist's image array, reading every image's URL
 * from the "#text" key.
 */
package br.com.elsatra.megahertz.player.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Last.fm's answer to an artist search. The API address and key are read from the system
 * properties lastfm.url (Last.fm's own address by default) and lastfm.key.
 */
public final class APILastFM {
    public boolean error;
    public List<Artist> artists;

    /**
     * Both values are URL-encoded, so "Rock Band" becomes artist=Rock+Band and "AC/DC" becomes
     * artist=AC%2FDC; the base from lastfm.url must end where "?" can follow.
     */
    public static String buildArtistUrl(String artist) {
        try {
            return System.getProperty("lastfm.url", "https://ws.audioscrobbler.com/2.0/")
                    + "?method=artist.search&artist=" + URLEncoder.encode(artist, "UTF-8")
                    + "&api_key=" + URLEncoder.encode(System.getProperty("lastfm.key", ""), "UTF-8")
                    + "&format=json";
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this only turns the checked exception into an
            // unchecked one.
            throw new IllegalStateException(e);
        }
    }

    public static final class Artist {
        /**
         * Gson leaves this null when the artist entry has no "image" member.
         */
        private Image[] image;

        public Image[] getImage() {
            return image;
        }
    }

    public static final class Image {
        /**
         * The JSON key "#text" is not a legal Java name, hence the mapping.
         */
        @SerializedName("#text")
        private String text;

        public String getText() {
            return text;
        }
    }

    /**
     * Reads {"error":n,"message":".."} as error, otherwise the artists of
     * results.artistmatches.artist.
     */
    public static class ArtistListDeserializer implements JsonDeserializer<APILastFM> {
        @Override
        public APILastFM deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            APILastFM answer = new APILastFM();
            JsonObject root = json.getAsJsonObject();
            // Any "error" member counts, whatever its value, and artists then stays null.
            if (root.has("error")) {
                answer.error = true;
                return answer;
            }
            answer.artists = new ArrayList<>();
            // The whole path must be present in a non-error reply; an empty artist array gives an
            // empty list.
            for (JsonElement artist : root.getAsJsonObject("results").getAsJsonObject("artistmatches").getAsJsonArray("artist")) {
                answer.artists.add(context.deserialize(artist, Artist.class));
            }
            return answer;
        }
    }
}
