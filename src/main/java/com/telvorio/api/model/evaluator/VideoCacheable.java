package com.telvorio.api.model.evaluator;

/**
 * Marker interface for data models that may be linked to a streamed video.
 */
public interface VideoCacheable {
}
