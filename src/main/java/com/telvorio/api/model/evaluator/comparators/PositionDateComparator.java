/*
 * Orders positions by modify date, newest first, with undated positions placed last.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Position;

public class PositionDateComparator extends DateStringComparator<Position> {

    @Override
    protected String getDateString(Position item) {
        return item.modifyDate;
    }
}
