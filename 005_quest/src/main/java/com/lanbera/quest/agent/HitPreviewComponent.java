package com.lanbera.quest.agent;

import com.lanbera.quest.search.Hit;

/**
 * This component shows a preview of the selected hit.
 */

public interface HitPreviewComponent extends SearchPanelComponent {

    /**
     * @param hit hit to preview, null clears the preview
     */
    public void previewHit(Hit hit);
}
