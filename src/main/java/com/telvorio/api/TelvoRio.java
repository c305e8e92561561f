/*
 * Builds Retrofit service proxies, typically for the Live interface declared here, which covers
 * positions, the caller's account, interview tags and evaluations, session schedules, answers and
 * comments, and PUTs of ratings and hiring decisions. create sets up Gson so that
 * Position.RatingMode accepts both enum constant names and hyphenated forms in any case. It reuses
 * the OkHttpClient held by the NetworkContext singleton and binds everything to the given base
 * URL. Each proxy method returns an unexecuted Call, so the caller chooses between a blocking
 * execute and an asynchronous enqueue.
 */
package com.telvorio.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.telvorio.api.model.evaluator.Account;
import com.telvorio.api.model.evaluator.Answer;
import com.telvorio.api.model.evaluator.Comment;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Position;
import com.telvorio.api.model.evaluator.Session;
import com.telvorio.api.model.evaluator.posts.Decision;
import com.telvorio.api.model.evaluator.posts.Rating;
import com.telvorio.api.network.HttpConnectionNetworkContext;
import com.telvorio.api.network.NetworkContext;

import java.lang.reflect.Type;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Factory for Retrofit clients against the TelvoRio REST API, plus the endpoint interface those
 * clients implement.
 */
public class TelvoRio {

    /**
     * Every path starts with a slash, so Retrofit resolves it against the host root of the base
     * URL and drops any path the base URL carries. Query parameters written into an annotation are
     * fixed for that method; only the qf arguments vary, and they are sent as given.
     */
    public interface Live {
        @GET("/api/v1/positions/{position}/?include=defaultInstructionDocuments")
        Call<Position> getPosition(@Path("position") String code);

        @GET("/api/v1/accounts/self")
        Call<Account> getMyAccount();

        /**
         * Returns Interview objects, not tags; the tags arrive on each interview through the
         * include parameter.
         */
        @GET("/api/beta/interviews/?include=tags&product=accelerate")
        Call<List<Interview>> getTags(@Query("qf") String tagQuery);

        @GET("/api/v1/users/{username}/interview-sessions/?include=position,interview&qr=-1&product=accelerate")
        Call<List<Session>> getMySessions(@Path("username") String username, @Query("qf") String statusQuery);

        @GET("/api/beta/interviews/?include=my_evaluation&product=accelerate")
        Call<List<Interview>> getMyEvaluation(@Query("qf") String statusQuery);

        @GET("/api/v1/positions/{position}/interviews/{interview}/sessions/?include=participants,questions,basic")
        Call<List<Session>> getSchedule(@Path("position") String position,
                                                 @Path("interview") String interview);

        @GET("/api/v1/positions/{position}/interviews/{interview}/sessions/{session}/answers/?qr=-1&include=question,myEvaluation")
        Call<List<Answer>> getAnswers(@Path("position") String position,
                                           @Path("interview") String interview,
                                           @Path("session") String session);
        /**
         * Returns comments on the whole interview; the overload below, which adds an answer
         * segment, returns comments on a single answer.
         */
        @GET("/api/v1/positions/{position}/interviews/{interview}/comments/")
        Call<List<Comment>> getComments(@Path("position") String position,
                                             @Path("interview") String interview);

        @GET("/api/v1/positions/{position}/interviews/{interview}/answers/{answer}/comments/")
        Call<List<Comment>> getComments(@Path("position") String position,
                                             @Path("interview") String interview,
                                             @Path("answer") String answer);

        /**
         * Uses the same path as getAnswers with the same two include values in the other order, so
         * both deserialize into the same kind of Answer list.
         */
        @GET("/api/v1/positions/{position}/interviews/{interview}/sessions/{session}/answers/?qr=-1&include=myEvaluation,question")
        Call<List<Answer>> getRating(@Path("position") String position,
                                          @Path("interview") String interview,
                                          @Path("session") String session);

        /**
         * Rates the whole interview; the overload below, which adds an answer segment, rates a
         * single answer. Both hand back the raw response body for the caller to read and close.
         */
        @PUT("/api/v1/positions/{position}/interviews/{interview}/ratings/")
        Call<ResponseBody> setRating(@Path("position") String position,
                          @Path("interview") String interview,
                          @Body Rating rating);

        @PUT("/api/v1/positions/{position}/interviews/{interview}/answers/{answer}/ratings/")
        Call<ResponseBody> setRating(@Path("position") String position,
                          @Path("interview") String interview,
                          @Path("answer") String answer,
                          @Body Rating rating);

        @PUT("/api/v1/positions/{position}/interviews/{interview}/decision/")
        Call<ResponseBody> setRecommendation(@Path("position") String position,
                          @Path("interview") String interview,
                          @Body Decision decision);
    }

    /**
     * The base URL must parse as an HTTP or HTTPS URL and, if it has a path, must end in a slash;
     * otherwise the Retrofit builder throws IllegalArgumentException.
     */
    public static<T> T create(Class<T> service, Context context, String baseUrl) {
        final Gson gson = new GsonBuilder().registerTypeAdapter(Position.RatingMode.class, new JsonDeserializer<Position.RatingMode>() {
                    public Position.RatingMode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                            throws JsonParseException {
                        // Tries the exact constant name first, then the hyphenated forms ignoring
                        // case. PER_QUESTION maps directly. Per-Question fails valueOf but matches
                        // the first check and still yields PER_QUESTION. per_question fails both,
                        // because valueOf is case-sensitive, and becomes UNKNOWN.
                        String str = json.getAsString();
                        try {
                            return Position.RatingMode.valueOf(str);
                        } catch (IllegalArgumentException e) {
                            if ("per-question".equalsIgnoreCase(str))
                                return Position.RatingMode.PER_QUESTION;
                            if ("per-interview".equalsIgnoreCase(str))
                                return Position.RatingMode.PER_INTERVIEW;
                        }
                        return Position.RatingMode.UNKNOWN;
                    }
                })
                .create();
        // The cast assumes the registered NetworkContext is an HttpConnectionNetworkContext; any
        // other implementation makes this throw ClassCastException. Sharing one client means every
        // proxy built here uses the same connection pool.
        OkHttpClient client = ((HttpConnectionNetworkContext) NetworkContext.getInstance()).getClient();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        // Retrofit checks the service type here: it must be an interface, so passing a class fails
        // at this call.
        return retrofit.create(service);
    }
}
