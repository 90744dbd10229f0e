package com.lanbera.quest.query;

import com.lanbera.quest.ResourceDescription;

/**
 * Decides which found resources a query returns.
 */
public interface ResourceFilter {

    boolean accept(ResourceDescription description);
}
