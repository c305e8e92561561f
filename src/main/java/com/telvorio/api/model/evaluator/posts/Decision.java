package com.telvorio.api.model.evaluator.posts;

/**
 * Body of the decision PUT (TelvoRio.Live.setRecommendation), written by Gson as
 * {"decision": "yes"}: "yes", "maybe" or "no", read back as Evaluation.decision.
 */
public class Decision {
    public final String decision;

    public Decision(String decision) {
        this.decision = decision;
    }
}
