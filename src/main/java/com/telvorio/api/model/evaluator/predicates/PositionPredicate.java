/*
 * Case-insensitive substring match on a position's title, optionally limited to positions that
 * Position.isEditEnabled accepts.
 */
package com.telvorio.api.model.evaluator.predicates;

import com.telvorio.api.model.evaluator.Position;

public class PositionPredicate extends CaseInsensitivePredicate<Position> {

    final boolean isEditableOnly;

    public PositionPredicate(String filter, boolean isEditableOnly) {
        super(filter);
        this.isEditableOnly = isEditableOnly;
    }

    @Override
    protected String getName(Position object) {
        return object.title;
    }

    @Override
    public boolean isValid(Position position) {
        if (position == null) {
            return false;
        }
        // Null positions fail first, so getName never sees null; then non-editable ones fail when
        // isEditableOnly is set.
        if (isEditableOnly && !Position.isEditEnabled(position)) {
            return false;
        }
        return super.isValid(position);
    }

}
