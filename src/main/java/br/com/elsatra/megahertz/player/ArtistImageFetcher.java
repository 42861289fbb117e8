/*
 * Looks up pictures for the artist of a playing track and hands the image URLs to an
 * ImageListener. fetchImages cuts the track title down to a probable artist name, asks APILastFM
 * for the request URL and sends the request through OkHttp in the background. The response body is
 * read on the network thread; parsing and every listener call then happen on the main looper
 * through mainThread. Each response rebuilds the shared gsonBuilder and gson fields before
 * parsing.
 */
package br.com.elsatra.megahertz.player;

import android.os.Handler;
import android.os.Looper;

import br.com.elsatra.megahertz.player.model.APILastFM;

import com.google.gson.InstanceCreator;
import com.google.gson.internal.bind.TreeTypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.JsonSyntaxException;

import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public final class ArtistImageFetcher {
    private static final String TAG = "b";
    private OkHttpClient client = new OkHttpClient();
    private com.google.gson.GsonBuilder gsonBuilder;
    private com.google.gson.Gson gson;
    /**
     * Held weakly so a pending request does not keep the listener alive; each call site checks
     * get() for null, and the outcome is dropped once the listener has been collected.
     */
    private WeakReference<ImageListener> callback;
    /** Results go to the listener on the main thread, where the player and Glide run */
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public ArtistImageFetcher(ImageListener callback) {
        this.callback = new WeakReference<>(callback);
    }

    /**
     * replaceAll takes regular expressions, so "part." matches "part" plus any one character and
     * "\\d" strips every digit. For "Artist / Song 2" the cleanup gives "Artist - Song ", and the
     * first piece of the split, "Artist " with its trailing space, becomes the artist name.
     */
    public final void fetchImages(String trackName) {
        String[] argonautsSplitDashes = new String[1];

        // keep only the artist part of the track title
        final String artistString = trackName
                .replaceAll("part.", "-")
                .replaceAll("Part.", "-")
                .replaceAll("&","e")
                .replaceAll("/", "-")
                .replaceAll(",", "-")
                .replaceAll("\\d", "")
                .replaceAll("Vinheta", "")
                .replaceAll("VINHETA", "");
        if (artistString.contains("-")) {
            argonautsSplitDashes = artistString.split("-");
            // split drops trailing empty strings, so a title made only of dashes, such as "---",
            // yields an empty array; the one-element fallback keeps index 0 valid and gives an
            // empty name.
            if (argonautsSplitDashes.length == 0) {
                argonautsSplitDashes = new String[] {""};
            }
        } else {
            argonautsSplitDashes[0] = artistString;
        }


        // A title that starts with a dash yields an empty first piece, so the artist name can be
        // empty here.
        String artistName = argonautsSplitDashes[0];

        Request.Builder builder = new Request.Builder();
        String url = APILastFM.buildArtistUrl(artistName);
        // A null URL from buildArtistUrl ends the fetch with an exception on the caller's thread
        // and never reaches the listener.
        if (url == null) {
            throw new NullPointerException("url == null");
        } else {
            // web socket schemes are mapped to their http equivalents
            if (url.regionMatches(true, 0, "ws:", 0, 3)) {
                url = "http:" + url.substring(3);
            } else if (url.regionMatches(true, 0, "wss:", 0, 4)) {
                url = "https:" + url.substring(4);
            }

            // HttpUrl.get throws IllegalArgumentException for a string that is not an http or
            // https URL, which is why the socket schemes are rewritten first.
            Request request = builder.url(HttpUrl.get(url)).build();
            // enqueue returns at once; OkHttp later calls one of the two methods below on its own
            // thread.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                public final void onFailure(Call call, IOException e) {
                    mainThread.post(() -> {
                    if (callback.get() != null) {
                        callback.get().onFailure();
                    }
                    });

                }

                @Override
                public final void onResponse(Call call, Response response) throws IOException {
                    // The body is read here, off the main thread, because string() blocks on the
                    // network; only the resulting text is posted.
                    final String serverResponse = response.body().string();
                    mainThread.post(() -> { try {
                    // A failed HTTP status reports onFailure once and stops, even when the body
                    // holds JSON.
                    if (!response.isSuccessful() && callback.get() != null) {
                        callback.get().onFailure();
                    }
                    if (!response.isSuccessful()) {
                        return;
                    }

                    // If response returned is of data then we parse it
                    if (serverResponse != null) {
                        // register the artist list deserializer and build the Gson instance
                        gsonBuilder = new com.google.gson.GsonBuilder();

                        final APILastFM.ArtistListDeserializer deserializer = new APILastFM.ArtistListDeserializer();


                        // registerTypeAdapter runs only if the deserializer also creates
                        // instances; either way, the factory registered next routes APILastFM
                        // parsing through the deserializer.
                        if (deserializer instanceof InstanceCreator) {
                            gsonBuilder.registerTypeAdapter(APILastFM.class, deserializer);
                        }

                        TypeToken<?> typeToken = TypeToken.get(APILastFM.class);
                        gsonBuilder.registerTypeAdapterFactory(TreeTypeAdapter.newFactoryWithMatchRawType(typeToken, deserializer));

                        gson = gsonBuilder.create();
                        com.google.gson.Gson parser;

                        // Parse response
                        parser = gson;
                        Object parsed;
                        if (serverResponse == null) {
                            parsed = null;
                        } else {
                            StringReader reader = new StringReader(serverResponse);
                            JsonReader jsonReader = parser.newJsonReader(reader);
                            parsed = parser.fromJson(jsonReader, APILastFM.class);
                            // Content after the first JSON value is rejected rather than ignored;
                            // an IOException that peek throws is caught, with no handling, at the
                            // end of the posted block.
                            if (parsed != null && jsonReader.peek() != JsonToken.END_DOCUMENT) throw new JsonSyntaxException("JSON document was not fully consumed.");
                        }
                        APILastFM market = (APILastFM) parsed;
                        // A null parse result counts as a failure.
                        if (market == null) {
                            if (callback.get() != null) {
                                callback.get().onFailure();
                            }
                            return;
                        }


                        // Collect the non-empty image URLs of the first artist
                        if (!market.error && market.artists != null && !market.artists.isEmpty()) {
                            List<String> images = new ArrayList<>();
                            // Slots 1 to 4 of the first artist's image array are read and slot 0
                            // is skipped, so the array must hold at least five entries. Blank
                            // texts are left out, and the list keeps the order of the slots, from
                            // lower to higher.
                            for (int counterIndex = 1; counterIndex < 5; counterIndex++) {
                                if (!market.artists.get(0).getImage()[counterIndex].getText().equals("")) {
                                    images.add(market.artists.get(0).getImage()[counterIndex].getText());
                                }
                            }

                            // An artist whose four read slots are all blank is reported as a
                            // failure rather than as an empty list.
                            if (images.isEmpty()) {
                                if (callback.get() != null) {
                                    callback.get().onFailure();
                                }
                            } else {
                                if (callback.get() != null) {
                                    callback.get().onImagesLoaded(images);
                                }
                            }
                        } else {
                            if (callback.get() != null) {
                                callback.get().onFailure();
                            }
                        }
                    } else {
                        if (callback.get() != null) {
                            callback.get().onFailure();
                        }
                    }
                    } catch (IOException e) { } });

                }
            });
        }
    }

    /**
     * Both methods are called on the main thread, at most once per fetch, and only while the
     * listener is still reachable.
     */
    public interface ImageListener {
        void onImagesLoaded(List<String> images);

        void onFailure();
    }
}
