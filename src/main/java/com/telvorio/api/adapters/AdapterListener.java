package com.telvorio.api.adapters;

/**
 * Lets an adapter or fragment move its host activity on with an action name, such as
 * "accept_terms" or "submit".
 */
public interface AdapterListener {
    void transitionToNextState(String action);
}
