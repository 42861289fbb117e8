package br.com.elsatra.megahertz.player;

import br.com.elsatra.megahertz.player.model.APILastFM;

import com.google.gson.h;
import com.google.gson.internal.bind.TreeTypeAdapter;
import com.google.gson.internal.bind.i;
import com.google.gson.internal.j;
import com.google.gson.s;

import java.io.EOFException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import okhttp3.r;
import okhttp3.u;
import okhttp3.w;
import okhttp3.x;
import okhttp3.z;

/**
 * Looks up artist images for a track title and reports through a weakly held listener. The
 * listener can be collected while a request is in flight, so each result path checks it for null
 * first.
 */
public final class ArtistImageFetcher {
    private static final String TAG = "b";
    private u client = new u();
    private com.google.gson.g gsonBuilder;
    private com.google.gson.f gson;
    private WeakReference<ImageListener> callback;

    public ArtistImageFetcher(ImageListener callback) {
        this.callback = new WeakReference<>(callback);
    }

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
        // These replacements are regexes. "part." matches "part" followed by any character, and
        // "\\d" strips every digit. Slashes, commas and dashes all end up as separators, so
        // "Artist/Other - Song 2" yields "Artist".
        if (artistString.contains("-")) {
            argonautsSplitDashes = artistString.split("-");
        } else {
            argonautsSplitDashes[0] = artistString;
        }


        // The first segment is used untrimmed, so "Artist - Song" gives "Artist " with a trailing
        // space.
        String artistName = argonautsSplitDashes[0];

        x.a_2 builder = new x.a_2();
        String url = APILastFM.buildArtistUrl(artistName);
        // A null URL from buildArtistUrl is raised as NullPointerException before any request is
        // made.
        if (url == null) {
            throw new NullPointerException("url == null");
        } else {
            // web socket schemes are mapped to their http equivalents
            if (url.regionMatches(true, 0, "ws:", 0, 3)) {
                url = "http:" + url.substring(3);
            } else if (url.regionMatches(true, 0, "wss:", 0, 4)) {
                url = "https:" + url.substring(4);
            }

            x request = builder.a(r.e(url)).a();
            w.a(client, request, false).a(new okhttp3.f() {
                public final void a() {
                    if (callback.get() != null) {
                        callback.get().onFailure();
                    }

                }

                @Override
                public final void a(z response) throws EOFException {
                    if (!response.a() && callback.get() != null) {
                        callback.get().onFailure();
                    }

                    String serverResponse = response.g.d();
                    // If response returned is of data then we parse it
                    if (serverResponse != null) {
                        // register the artist list deserializer and build the Gson instance
                        gsonBuilder = new com.google.gson.g();
                        com.google.gson.g gsonBuilderNew = gsonBuilder;

                        final APILastFM.ArtistListDeserializer deserializer = new APILastFM.ArtistListDeserializer();

                        com.google.gson.internal.a_2.a(true);

                        if (deserializer instanceof h) {
                            gsonBuilderNew.d_3.put(APILastFM.class, (h) deserializer);
                        }

                        com.google.gson.b.a_2 typeToken = com.google.gson.b.a_2.a((Type)APILastFM.class);
                        gsonBuilderNew.e.add(new TreeTypeAdapter.SingleTypeFactory(deserializer, typeToken, typeToken.b_3 == typeToken.a));
                        com.google.gson.g gsonBuilder = gsonBuilderNew;
                        // The extra capacity of 3 leaves room for the three date adapters that may
                        // be added below.
                        Object typesFactories = new ArrayList(gsonBuilder.e.size() + gsonBuilder.f.size() + 3);
                        ((List)typesFactories).addAll(gsonBuilder.e);
                        // Both factory lists are reversed, so entries registered later come
                        // earlier in the combined list.
                        Collections.reverse((List)typesFactories);
                        ArrayList globalDeserializers = new ArrayList(gsonBuilder.f);
                        Collections.reverse(globalDeserializers);
                        ((List)typesFactories).addAll(globalDeserializers);
                        List<s> factories1 = (List)typesFactories;
                        String datePattern = gsonBuilder.h;
                        int dateStyle = gsonBuilder.i;
                        int timeStyle = gsonBuilder.j;
                        // When a non-blank pattern is set, the date adapters are built from it.
                        // Otherwise the style values decide whether any date adapters are added.
                        if (datePattern == null || "".equals(datePattern.trim())) {
                            if (dateStyle != 2 && timeStyle != 2) {
                                com.google.gson.a_2 dateTypeAdapter = new com.google.gson.a_2(Date.class, dateStyle, timeStyle);
                                com.google.gson.a_2 timestampTypeAdapter = new com.google.gson.a_2(Timestamp.class, dateStyle, timeStyle);
                                com.google.gson.a_2 sqlDateTypeAdapter = new com.google.gson.a_2(java.sql.Date.class, dateStyle, timeStyle);
                                factories1.add(i.a(Date.class, dateTypeAdapter));
                                factories1.add(i.a(Timestamp.class, timestampTypeAdapter));
                                factories1.add(i.a(java.sql.Date.class, sqlDateTypeAdapter));
                            }
                        } else {
                            com.google.gson.a_2 dateTypeAdapter = new com.google.gson.a_2(Date.class, datePattern);
                            com.google.gson.a_2 timestampTypeAdapter = new com.google.gson.a_2(Timestamp.class, datePattern);
                            com.google.gson.a_2 sqlDateTypeAdapter = new com.google.gson.a_2(java.sql.Date.class, datePattern);
                            factories1.add(i.a(Date.class, dateTypeAdapter));
                            factories1.add(i.a(Timestamp.class, timestampTypeAdapter));
                            factories1.add(i.a(java.sql.Date.class, sqlDateTypeAdapter));
                        }

                        gson = new com.google.gson.f(gsonBuilder.a, gsonBuilder.c, gsonBuilder.d_3, gsonBuilder.g, gsonBuilder.k, gsonBuilder.o, gsonBuilder.m, gsonBuilder.n, gsonBuilder.p, gsonBuilder.l, gsonBuilder.b, gsonBuilder.h, gsonBuilder.i, gsonBuilder.j, gsonBuilder.e, gsonBuilder.f, factories1);
                        com.google.gson.f parser;

                        // Parse response
                        parser = gson;
                        Object parsed;
                        if (serverResponse == null) {
                            parsed = null;
                        } else {
                            StringReader reader = new StringReader(serverResponse);
                            com.google.gson.stream.a_2 jsonReader = new com.google.gson.stream.a_2(reader);
                            jsonReader.a = parser.j;
                            parsed = parser.a(jsonReader, APILastFM.class);
                            com.google.gson.f.a(parsed, jsonReader);
                        }
                        APILastFM market = (APILastFM) j.a(APILastFM.class).cast(parsed);


                        // Collect the non-empty image URLs of the first artist
                        if (!market.error && market.artists != null && !market.artists.isEmpty()) {
                            List<String> images = new ArrayList<>();
                            for (int counterIndex = 1; counterIndex < 5; counterIndex++) {
                                if (!market.artists.get(0).getImage()[counterIndex].getText().equals("")) {
                                    images.add(market.artists.get(0).getImage()[counterIndex].getText());
                                }
                            }

                            // A response with no non-empty image URL is reported as a failure,
                            // never as an empty list.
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

                }
            });
        }
    }

    /**
     * onImagesLoaded is only called with a non-empty list.
     */
    public interface ImageListener {
        void onImagesLoaded(List<String> images);

        void onFailure();
    }
}
