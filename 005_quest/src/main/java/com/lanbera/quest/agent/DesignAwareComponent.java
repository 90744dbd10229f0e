package com.lanbera.quest.agent;

/**
 * Search Panel component that can be shown in design mode. <br>
 * <br>
 * setDesignMode is called before init.
 */

public interface DesignAwareComponent extends SearchPanelComponent {

    public void setDesignMode(boolean designMode);
}
