package com.telvorio.api.model.evaluator.posts;

/**
 * Body of the rating PUTs (TelvoRio.Live.setRating), written by Gson as {"rating": n}: the
 * number of stars given to an interview or an answer, read back as Evaluation.rating.
 */
public class Rating {
    public final int rating;

    public Rating(int rating) {
        this.rating = rating;
    }
}
